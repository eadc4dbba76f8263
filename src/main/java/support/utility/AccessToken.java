/*
 * Final class that can be constructed only within its package, through an ignored byte.
 */
package support.utility;

final class AccessToken {
  private AccessToken() { }

  AccessToken(byte unused) { this(); }
}

/*
 * Empty type with no state; its byte constructor ignores the argument.
 */
package secure.disk;

final class CacheSlot {
    private CacheSlot() {
    }

    CacheSlot(byte byte0) {
        this();
    }
}

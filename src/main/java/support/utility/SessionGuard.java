package support.utility;

/**
 * Made by ConstructorGuard on every construction and never kept; it holds nothing.
 */
final class SessionGuard {
}

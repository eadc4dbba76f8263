/*
 * Stateless type; the byte argument is ignored.
 */
package secure.disk;

final class ConstructorTag {
    private ConstructorTag() {
    }

    ConstructorTag(byte byte0) {
        this();
    }
}

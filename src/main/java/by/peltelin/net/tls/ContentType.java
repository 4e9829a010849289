/*
 * Names the record content types with values 20 to 23, and valueOf maps a number to one of them.
 * ContentType has no equals override, so known types must be compared by identity, and an unknown
 * value becomes a new object equal only to itself.
 */
package by.peltelin.net.tls;

/**
 * Record content type. valueOf returns the shared constant for every known type.
 */
final class ContentType {
    static final ContentType CHANGE_CIPHER_SPEC = new ContentType(20, "change_cipher_spec");
    static final ContentType ALERT = new ContentType(21, "alert");
    static final ContentType HANDSHAKE = new ContentType(22, "handshake");
    static final ContentType APPLICATION_DATA = new ContentType(23, "application_data");

    private static final ContentType[] KNOWN = { CHANGE_CIPHER_SPEC, ALERT, HANDSHAKE, APPLICATION_DATA };

    private final int value;
    private final String name;

    private ContentType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    static ContentType valueOf(int value) {
        for (ContentType element : KNOWN) {
            if (element.value == value) {
                return element;
            }
        }
        // Every unknown value shares the name "unknown"; getValueString keeps such values apart,
        // for example as "unknown(99)".
        return new ContentType(value, "unknown");
    }

    int getValue() {
        return value;
    }

    String getValueString() {
        return name + "(" + value + ")";
    }

    @Override
    public String toString() {
        return name;
    }
}

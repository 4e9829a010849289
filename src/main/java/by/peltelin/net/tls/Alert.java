/*
 * Models the two-byte body of a TLS alert: read parses a level byte and a description byte, fatal
 * and warn build alerts from description names, and getEncoded turns them back into two bytes.
 * Known levels and descriptions are shared instances, and an unknown byte gets a fresh instance
 * with a generated name. Such an instance has no equals override, so two reads of the same unknown
 * value are not identical.
 */
package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Alert message: level and description (RFC 5246, 7.2). read returns the shared Level and
 * Description constants, so == works for them.
 */
final class Alert {
    private final Level level;
    private final Description description;

    private Alert(Level level, Description description) {
        this.level = level;
        this.description = description;
    }

    /**
     * A fatal alert by its RFC 5246 description name, such as "handshake_failure".
     */
    static Alert fatal(String description) {
        // getInstance throws IllegalArgumentException for a name missing from the known table, so
        // no alert is built from an unlisted name.
        return new Alert(Level.FATAL, Description.getInstance(description));
    }

    /**
     * Uses the same name lookup as fatal, with level 1.
     */
    static Alert warn(String description) {
        return new Alert(Level.WARNING, Description.getInstance(description));
    }

    static Alert read(InputStream in) throws IOException {
        // Only the second byte is tested for -1: a stream that has already ended returns -1 again
        // on the next read, so an end before either byte shows up in description.
        int level = in.read();
        int description = in.read();
        if (description == -1) {
            throw new EOFException("Unexpected end of input stream.");
        }
        // Level.valueOf never fails; a level byte of 7, for example, becomes a Level named
        // "fatal(7)".
        return new Alert(Level.valueOf(level), Description.valueOf(description));
    }

    byte[] getEncoded() {
        // Values come from single bytes, 0 to 255, so the byte casts give back the original wire
        // bytes.
        return new byte[] { (byte) level.value, (byte) description.value };
    }

    Level getLevel() {
        return level;
    }

    Description getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Gives text such as "fatal handshake_failure", which AlertException puts into its
        // message.
        return level + " " + description;
    }

    static final class Level {
        static final Level WARNING = new Level(1, "warning");
        static final Level FATAL = new Level(2, "fatal");

        private final int value;
        private final String name;

        private Level(int value, String name) {
            this.value = value;
            this.name = name;
        }

        static Level valueOf(int value) {
            if (value == WARNING.value) {
                return WARNING;
            }
            // Any level other than warning is named as fatal.
            return (value == FATAL.value) ? FATAL : new Level(value, "fatal(" + value + ")");
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class Description {
        /**
         * The table holds 25 entries; valueOf searches it by number and getInstance by exact,
         * case-sensitive name.
         */
        private static final Description[] KNOWN = {
                new Description(0, "close_notify"), new Description(10, "unexpected_message"),
                new Description(20, "bad_record_mac"), new Description(21, "decryption_failed"),
                new Description(22, "record_overflow"), new Description(30, "decompression_failure"),
                new Description(40, "handshake_failure"), new Description(41, "no_certificate"),
                new Description(42, "bad_certificate"), new Description(43, "unsupported_certificate"),
                new Description(44, "certificate_revoked"), new Description(45, "certificate_expired"),
                new Description(46, "certificate_unknown"), new Description(47, "illegal_parameter"),
                new Description(48, "unknown_ca"), new Description(49, "access_denied"),
                new Description(50, "decode_error"), new Description(51, "decrypt_error"),
                new Description(60, "export_restriction"), new Description(70, "protocol_version"),
                new Description(71, "insufficient_security"), new Description(80, "internal_error"),
                new Description(90, "user_canceled"), new Description(100, "no_renegotiation"),
                new Description(110, "unsupported_extension") };

        /**
         * Refers to index 0, so close_notify must stay first if the table is reordered.
         */
        static final Description CLOSE_NOTIFY = KNOWN[0];

        private final int value;
        private final String name;

        private Description(int value, String name) {
            this.value = value;
            this.name = name;
        }

        static Description valueOf(int value) {
            for (Description element : KNOWN) {
                if (element.value == value) {
                    return element;
                }
            }
            // A value of 255, for example, gives a new object named "unknown(255)" on each call.
            return new Description(value, "unknown(" + value + ")");
        }

        /**
         * Names must match the RFC spelling exactly; "Handshake_Failure" is rejected.
         */
        static Description getInstance(String name) {
            for (Description element : KNOWN) {
                if (element.name.equals(name)) {
                    return element;
                }
            }
            throw new IllegalArgumentException("Unknown alert description: " + name + ".");
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

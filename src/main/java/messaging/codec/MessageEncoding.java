package messaging.codec;

/** Encoding kind of a stored value, with its raw integer code. */
public enum MessageEncoding {
    PLATFORM_ENCODED(0),
    JSON_ENCODED(1),
    UNEXPECTED_STRING(2);

    public static final EncodingCompanion Companion = new EncodingCompanion();

    /**
     * The raw code is kept apart from the ordinal, so reordering the constants does not change
     * rawValue().
     */
    private final int raw;
    MessageEncoding(int raw) { this.raw = raw; }

    public final int rawValue() { return raw; }
}

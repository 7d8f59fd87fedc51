package messaging.codec;

/** MessageEncoding's companion; nothing in the tree calls a member of it. */
public final class EncodingCompanion {
}

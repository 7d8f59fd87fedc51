package messaging.support;

/** Base of the results of parsing one protobuf field: varint, fixed32, fixed64 or bytes. */
public abstract class ProtoField {
    public ProtoField() {
    }
}

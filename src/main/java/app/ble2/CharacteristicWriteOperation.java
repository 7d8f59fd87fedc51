package app.ble2;

import app.results.ResultHandler;

/** Pending characteristic write. */
public final class CharacteristicWriteOperation extends PendingOperation {
    public final CharacteristicArgs owner;
    /**
     * The array reference is stored without copying, so a later change to the caller's array also
     * changes the pending write's value.
     */
    public final byte[] value;
    public final int writeType;
    public final SuccessReplyTask descriptor;
    public final ResultHandler onError;

    public CharacteristicWriteOperation(
        CharacteristicArgs owner,
        byte[] value,
        int writeType,
        SuccessReplyTask descriptor,
        ResultHandler callback
    ) {
        this.owner = owner;
        this.value = value;
        this.writeType = writeType;
        this.descriptor = descriptor;
        this.onError = callback;
    }
}

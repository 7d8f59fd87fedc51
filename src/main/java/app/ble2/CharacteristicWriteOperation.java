/*
 * Queue entry for a characteristic write, holding the target, the bytes to write and a write-type
 * code. Success is reported through a SuccessReplyTask, which replies null, and failure through a
 * result handler.
 */
package app.ble2;

import app.results.ResultHandler;

/** Pending characteristic write. */
public final class CharacteristicWriteOperation extends PendingOperation {
    public final CharacteristicArgs args;
    public final byte[] value;
    public final int writeType;
    public final SuccessReplyTask onSuccess;
    public final ResultHandler onError;

    public CharacteristicWriteOperation(
        CharacteristicArgs args,
        byte[] value,
        int writeType,
        SuccessReplyTask onSuccess,
        ResultHandler onError
    ) {
        this.args = args;
        this.value = value;
        this.writeType = writeType;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }
}

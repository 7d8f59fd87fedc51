/*
 * Queue entry for a notification setup on a characteristic, holding a boolean enable flag stored
 * as given. Success is reported through a SuccessReplyTask that replies null, and failure through
 * a result handler.
 */
package app.ble2;

import app.results.ResultHandler;

/** Pending notification setup. */
public final class NotificationSetupOperation extends PendingOperation {
    public final CharacteristicArgs args;
    public final boolean enable;
    public final SuccessReplyTask onSuccess;
    public final ResultHandler onError;

    public NotificationSetupOperation(
        CharacteristicArgs args,
        boolean enable,
        SuccessReplyTask onSuccess,
        ResultHandler onError
    ) {
        this.args = args;
        this.enable = enable;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }
}

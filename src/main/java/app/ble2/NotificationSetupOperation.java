package app.ble2;

import app.results.ResultHandler;

/** Pending notification setup. */
public final class NotificationSetupOperation extends PendingOperation {
    public final CharacteristicArgs owner;
    /**
     * Whether this setup enables or disables. This class only stores its arguments and acts on
     * none of them.
     */
    public final boolean enable;
    public final SuccessReplyTask descriptor;
    public final ResultHandler onError;

    public NotificationSetupOperation(
        CharacteristicArgs owner,
        boolean enable,
        SuccessReplyTask descriptor,
        ResultHandler callback
    ) {
        this.owner = owner;
        this.enable = enable;
        this.descriptor = descriptor;
        this.onError = callback;
    }
}

package app.ble2;

import app.results.ResultHandler;

/** Pending characteristic read. */
public final class CharacteristicReadOperation extends PendingOperation {
    public final CharacteristicArgs owner;
    /**
     * Separate handlers for success and for error; this class stores both and invokes neither.
     */
    public final ResultHandler onSuccess;
    public final ResultHandler onError;

    public CharacteristicReadOperation(
        CharacteristicArgs owner,
        ResultHandler onSuccess,
        ResultHandler onError
    ) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }
}

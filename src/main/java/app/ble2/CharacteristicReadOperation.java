/*
 * Queue entry for a characteristic read, holding the target arguments and two result handlers, one
 * for the success path and one for the error path, all fixed at construction.
 */
package app.ble2;

import app.results.ResultHandler;

/** Pending characteristic read. */
public final class CharacteristicReadOperation extends PendingOperation {
    public final CharacteristicArgs args;
    public final ResultHandler onSuccess;
    public final ResultHandler onError;

    public CharacteristicReadOperation(
        CharacteristicArgs args,
        ResultHandler onSuccess,
        ResultHandler onError
    ) {
        this.args = args;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }
}

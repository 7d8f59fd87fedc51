/*
 * Queue entry for an MTU change request, holding the requested size and separate handlers for the
 * success and error outcomes.
 */
package app.ble2;

import app.results.ResultHandler;

/** Pending MTU request. */
public final class MtuRequestOperation extends PendingOperation {
    /**
     * The size is stored as given; no range is checked here.
     */
    public final int mtu;
    public final ResultHandler onSuccess;
    public final ResultHandler onError;

    public MtuRequestOperation(
        int mtu,
        ResultHandler onSuccess,
        ResultHandler onError
    ) {
        this.mtu = mtu;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }
}

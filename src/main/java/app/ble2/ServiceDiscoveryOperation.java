package app.ble2;

import messaging.functional.Callback;

/** Pending service discovery. */
public final class ServiceDiscoveryOperation extends PendingOperation {
    /**
     * Both callbacks are stored as given; this class invokes neither itself.
     */
    public final Callback startCallback;
    public final Callback onError;

    public ServiceDiscoveryOperation(
        Callback startCallback,
        Callback endCallback
    ) {
        this.startCallback = startCallback;
        this.onError = endCallback;
    }
}

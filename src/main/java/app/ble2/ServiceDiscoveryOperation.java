/*
 * Queue entry for service discovery that needs no target arguments, only callbacks for the success
 * and error outcomes.
 */
package app.ble2;

import messaging.functional.Callback;

/** Pending service discovery. */
public final class ServiceDiscoveryOperation extends PendingOperation {
    public final Callback onSuccess;
    public final Callback onError;

    public ServiceDiscoveryOperation(
        Callback onSuccess,
        Callback onError
    ) {
        this.onSuccess = onSuccess;
        this.onError = onError;
    }
}

/*
 * Runs after an operation's deadline. If that exact operation is still the session's current one,
 * it asks the BLE manager to fail it with a message naming the operation kind and the time limit.
 */
package app.ble2;

import dispatch.UnknownOperationException;

/**
 * Reports an operation timeout unless the session's current operation is no
 * longer the one that timed out.
 */
public final class TimeoutReporter implements Runnable {
    public final DeviceSession session;
    public final PendingOperation operation;
    public final long timeoutMillis;

    public TimeoutReporter(
        DeviceSession session,
        PendingOperation operation,
        long timeoutMillis
    ) {
        this.session = session;
        this.operation = operation;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run() {
        // This is a reference comparison: if the operation finished and another took its place, or
        // none is current, this stale timeout does nothing.
        if (session.currentOperation != operation) return;
        // The label comes from the concrete operation type; the order of the checks does not
        // matter because each class is final and distinct.
        String label;
        if (operation instanceof ServiceDiscoveryOperation) {
            label = "service discovery";
        } else if (operation instanceof CharacteristicReadOperation) {
            label = "characteristic read";
        } else if (operation instanceof CharacteristicWriteOperation) {
            label = "characteristic write";
        } else if (operation instanceof NotificationSetupOperation) {
            label = "notification setup";
        } else if (operation instanceof MtuRequestOperation) {
            label = "MTU request";
        } else if (operation instanceof BackgroundNotifySetupOperation) {
            label = "background notification setup";
        } else {
            // A type outside the seven known operation classes throws instead of reporting, so
            // adding an operation class needs a branch here.
            if (!(operation instanceof BackgroundReadOperation)) {
                throw new UnknownOperationException(5);
            }
            label = "background read";
        }

        // For a read with a 5000 ms limit, the message is "characteristic read timed out after
        // 5000ms".
        NativeBleManager.INSTANCE.failCurrent(
            session,
            label + " timed out after " + timeoutMillis + "ms"
        );
    }
}

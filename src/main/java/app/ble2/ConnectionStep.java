/*
 * Runnable that asks the shared BLE manager to enqueue setup work for one session, with the path
 * chosen by index.
 */
package app.ble2;

/** Enqueues setup work for a device session. */
public final class ConnectionStep implements Runnable {
    public final int index;
    public final DeviceSession session;

    public ConnectionStep(DeviceSession session, int index) {
        this.index = index;
        this.session = session;
    }

    @Override
    public void run() {
        // Indices 0 and 1 enqueue only when the manager reports the session operational, and they
        // mark a background read as queued first. Index 2 and every other value enqueue
        // unconditionally, even for a session that is not operational.
        switch (index) {
            case 0:
                if (NativeBleManager.INSTANCE.isOperational(session)) {
                    session.backgroundReadQueued = true;
                NativeBleManager.INSTANCE.enqueueSetup(session);
                }; break;
            case 1:
                if (NativeBleManager.INSTANCE.isOperational(session)) {
                    session.backgroundReadQueued = true;
                NativeBleManager.INSTANCE.enqueueSetup(session);
                }; break;
            case 2:
                NativeBleManager.INSTANCE.enqueueSetup(session); break;
            default:
                NativeBleManager.INSTANCE.enqueueSetup(session); break;
        }
    }
}

/*
 * Queue entry for a read that holds only the characteristic arguments and reports to no caller.
 */
package app.ble2;

/** Pending background read. */
public final class BackgroundReadOperation extends PendingOperation {
    public final CharacteristicArgs args;

    public BackgroundReadOperation(CharacteristicArgs args) {
        this.args = args;
    }
}

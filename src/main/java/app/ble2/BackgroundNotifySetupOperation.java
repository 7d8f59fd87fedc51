/*
 * Queue entry for a notification setup that holds only the characteristic arguments, with no
 * caller callbacks attached.
 */
package app.ble2;

/** Pending background notification setup. */
public final class BackgroundNotifySetupOperation extends PendingOperation {
    public final CharacteristicArgs args;

    public BackgroundNotifySetupOperation(CharacteristicArgs args) {
        this.args = args;
    }
}

package app.ble2;

/** Pending background read. */
public final class BackgroundReadOperation extends PendingOperation {
    /**
     * Arguments for the characteristic this read targets; stored as given.
     */
    public final CharacteristicArgs owner;

    public BackgroundReadOperation(CharacteristicArgs owner) {
        this.owner = owner;
    }
}

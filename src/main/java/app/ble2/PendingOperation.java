package app.ble2;

/** A GATT operation queued on a device session; one runs at a time. */
public abstract sealed class PendingOperation permits ServiceDiscoveryOperation, CharacteristicReadOperation,
        CharacteristicWriteOperation, NotificationSetupOperation, MtuRequestOperation, BackgroundNotifySetupOperation,
        BackgroundReadOperation {
}

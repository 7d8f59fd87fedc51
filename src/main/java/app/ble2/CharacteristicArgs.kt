package app.ble2

/** The device, service and characteristic one GATT operation targets. */
data class CharacteristicArgs(val deviceId: String, val serviceId: String, val characteristicId: String)

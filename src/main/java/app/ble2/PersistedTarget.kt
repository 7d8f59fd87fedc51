package app.ble2

/** A device kept for restore across app and process restarts. */
data class PersistedTarget(val id: String, val name: String)

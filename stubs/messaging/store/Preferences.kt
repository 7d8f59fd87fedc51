// Stand-ins for a typed key/value preferences store (a library not served here): a preference key,
// and the mutable preferences an edit block puts values into. The tree only calls put; the writer
// records each value under its key.
package messaging.store

class PreferenceKey(val name: String)

class PreferenceWriter {
    val values = mutableMapOf<PreferenceKey, Any?>()

    fun put(key: PreferenceKey, value: Any?) {
        values[key] = value
    }
}

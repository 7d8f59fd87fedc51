/*
 * Robolectric tests that drive the preferences channels as the Dart side would, then read the
 * activity's SharedPreferences directly to see what was stored. send picks the channel by
 * operation index and posts the arguments as one ArrayList, returning the first reply. Lists and
 * doubles are stored as strings behind fixed prefixes, and list bodies are decoded with the
 * store's own codec. Failures come back as error replies that start with the exception's class
 * name.
 */
package messaging

import android.content.Context
import android.util.Base64
import com.niodyouwoh.dalora.MainActivity.Companion.PREFERENCES_CHANNELS
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import messaging.codec.DoubleWriteTask
import messaging.codec.LongWriteTask
import messaging.codec.MessageEncoding
import messaging.codec.PreferencesStore
import messaging.store.PreferenceKey
import messaging.store.PreferenceWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.DartSide

@RunWith(RobolectricTestRunner::class)
class PreferencesChannelsTest {
    private val activity = DartSide.start()
    /**
     * Opened with the activity's own name and private mode, so it reads the same file the channels
     * write.
     */
    private val prefs = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)
    private val codec = PreferencesStore(prefs).codec
    private fun send(op: Int, vararg args: Any?) = DartSide.send(activity, PREFERENCES_CHANNELS[op], arrayListOf(*args))

    @Test
    fun scalarOperationsStoreUnderTheKey() {
        // commit writes synchronously, so the key exists before the remove is sent.
        prefs.edit().putString("gone", "x").commit()
        assertEquals(listOf(true), send(0, "gone"))
        assertFalse(prefs.contains("gone"))
        send(1, "b", true)
        send(3, "l", 5L)
        send(4, "d", 1.5)
        send(5, "s", "plain")
        assertEquals(true, prefs.getBoolean("b", false))
        assertEquals(5L, prefs.getLong("l", 0))
        assertEquals(DOUBLE_PREFIX + "1.5", prefs.getString("d", null))
        assertEquals("plain", prefs.getString("s", null))
    }

    @Test
    fun listOperationsStoreBehindTheListPrefix() {
        for (op in listOf(6, 7)) {
            // Ops 6 and 7 both store the codec's encoding of the list behind LIST_PREFIX, with the
            // null element included.
            assertEquals(listOf(true), send(op, "list$op", listOf("a", null)))
            val stored = prefs.getString("list$op", null)!!
            assertEquals(listOf("a", null), codec.decode(stored.removePrefix(LIST_PREFIX)))
        }
        send(8, "json", listOf("a", "b"))
        assertEquals(LIST_PREFIX + "[\"a\",\"b\"]", prefs.getString("json", null))
        // Op 2 stores a string that is already JSON unchanged, behind the same prefix.
        send(2, "text", "[\"c\"]")
        assertEquals(LIST_PREFIX + "[\"c\"]", prefs.getString("text", null))
    }

    @Test
    fun failuresInsideTheTryComeBackAsErrorReplies() {
        val nullBool = send(1, "b", null) as List<*>
        assertEquals("NullPointerException", nullBool[0])
        // The reply has three elements: the error reply's code, message and details.
        assertEquals(3, nullBool.size)
        // Only strings are encoded, so the stored list always decodes.
        assertEquals("ClassCastException", (send(6, "ints", listOf(1)) as List<*>)[0])
        // The failed call left nothing under the key.
        assertFalse(prefs.contains("ints"))
    }

    @Test
    fun decodeRefusesAStreamWithAnotherClass() {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(hashMapOf("k" to "v")) }
        // decode is expected to reject a serialized object of another class, here a HashMap,
        // rather than return it.
        assertThrows(ClassNotFoundException::class.java) { codec.decode(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)) }
    }

    @Test
    fun writeTasksPutTheirValueUnderTheirKey() {
        val key = PreferenceKey("k")
        val writer = PreferenceWriter()
        LongWriteTask(key, 7L, null).invoke(writer, null)
        assertEquals(7L, writer.values[key])
        @Suppress("UNCHECKED_CAST")
        val block = DoubleWriteTask(key, 2.5, null) as suspend PreferenceWriter.() -> Unit
        // The continuation rethrows any failure. The assertion below expects the write to be done
        // by the time startCoroutine returns.
        block.startCoroutine(writer, Continuation(EmptyCoroutineContext) { it.getOrThrow() })
        assertEquals(2.5, writer.values[key])
    }

    @Test
    fun messageEncodingRawValues() {
        assertEquals(listOf(0, 1, 2), MessageEncoding.values().map { it.rawValue() })
    }

    private companion object {
        const val LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
        const val DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"
    }
}

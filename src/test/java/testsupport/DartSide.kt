package testsupport

import android.os.Looper
import com.niodyouwoh.dalora.MainActivity
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side: starts MainActivity as the app starts and sends messages by channel name
 * through the engine's messenger. Method-call replies are [result], [code, message, details], or
 * null for notImplemented.
 */
object DartSide {
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Sends [message] and returns the first reply, after the main looper has run. */
    fun send(activity: MainActivity, channel: String, message: Any?): Any? {
        val replies = mutableListOf<Any?>()
        activity.flutterEngine.dartExecutor.send(channel, message) { replies.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        check(replies.isNotEmpty()) { "no reply on $channel" }
        return replies.first()
    }

    fun call(activity: MainActivity, channel: String, method: String, arguments: Any? = null): Any? =
        send(activity, channel, MethodCall(method, arguments))

    /** Listens to an event channel; the returned list receives each event as it is sent. */
    fun listen(activity: MainActivity, channel: String): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        activity.flutterEngine.dartExecutor.send(channel, MethodCall("listen", null)) { events.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return events
    }
}

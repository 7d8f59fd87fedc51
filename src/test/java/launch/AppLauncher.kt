package launch

import com.niodyouwoh.dalora.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.DartSide

/**
 * The app's start under Robolectric (README): plays only the host's part. It creates MainActivity,
 * sends getStatus on the BLE channel by name, and prints the reply and the channels registered.
 * Left out of the test run; started with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = DartSide.start()
        val reply = DartSide.call(activity, MainActivity.BLE_CHANNEL, "getStatus")
        println("getStatus on ${MainActivity.BLE_CHANNEL} -> $reply")
        println("channels registered:")
        activity.flutterEngine.dartExecutor.channels.forEach { println("  $it") }
    }
}

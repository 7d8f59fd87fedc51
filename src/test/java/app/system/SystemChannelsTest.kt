/*
 * Calls MainActivity's system method channels from the Dart side and checks their replies and the
 * activities they start. SYSTEM_CHANNELS is indexed by set: 0 handles the task and background
 * protection, 1 Wi-Fi, 2 notification access, 3 location and 4 the launch route. A handled call
 * answers a list with its reply, and an unknown method answers null.
 */
package app.system

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.Settings
import com.niodyouwoh.dalora.MainActivity
import com.niodyouwoh.dalora.MainActivity.Companion.SYSTEM_CHANNELS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWifiInfo
import testsupport.DartSide

@RunWith(RobolectricTestRunner::class)
class SystemChannelsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started activity.
     */
    private val activity = DartSide.start()
    private fun call(set: Int, method: String) = DartSide.call(activity, SYSTEM_CHANNELS[set], method)
    private val wifi get() = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Takes the next started intent, or null when nothing was started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun moveToBackgroundMovesTheTaskBack() {
        assertEquals(listOf(true), call(0, "moveToBackground"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun backgroundProtectionAnswersFalseWhenNothingResolves() {
        // With no vendor screen and no resolvable settings page, the call answers false.
        assertEquals(listOf(false), call(0, "openBackgroundProtectionSettings"))
        assertNull(started())
    }

    @Test
    fun backgroundProtectionTriesVendorScreensFirstThenFallsBack() {
        // The manufacturer decides which vendor screens are tried before the generic pages.
        ShadowBuild.setManufacturer("HUAWEI")
        val pm = shadowOf(activity.packageManager)
        val protect = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        pm.addActivityIfNotPresent(protect)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
        pm.addResolveInfoForIntent(details, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Details" } })
        // The first Huawei screen is absent, so the second one opens ahead of the generic pages.
        assertEquals(listOf(true), call(0, "openBackgroundProtectionSettings"))
        assertEquals(protect, started().component)

        // An unlisted manufacturer falls through to the app details page registered above.
        ShadowBuild.setManufacturer("unlisted")
        assertEquals(listOf(true), call(0, "openBackgroundProtectionSettings"))
        val fallback = started()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.action)
        assertEquals("package:${activity.packageName}", fallback.dataString)
    }

    @Test
    fun isWifiEnabledReadsTheWifiManager() {
        wifi.isWifiEnabled = false
        assertEquals(listOf(false), call(1, "isWifiEnabled"))
        wifi.isWifiEnabled = true
        assertEquals(listOf(true), call(1, "isWifiEnabled"))
    }

    @Test
    fun settingsScreensOpen() {
        for ((set, method, action) in listOf(
            Triple(1, "enableWifi", Settings.ACTION_WIFI_SETTINGS),
            Triple(2, "openNotificationSettings", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
            Triple(3, "openLocationSettings", Settings.ACTION_LOCATION_SOURCE_SETTINGS),
        )) {
            assertEquals(method, listOf(true), call(set, method))
            // The method name is the assertion message, so a failure names the call.
            assertEquals(method, action, started().action)
        }
    }

    @Test
    fun currentNetworkStripsQuotesAndAnswersNullForThePlaceholder() {
        val info = ShadowWifiInfo.newInstance()
        // The placeholder SSID answers null, while a real SSID comes back without its quotes.
        shadowOf(info).setSSID("<unknown ssid>")
        shadowOf(wifi).setConnectionInfo(info)
        assertEquals(listOf(null), call(1, "getCurrentNetwork"))
        shadowOf(info).setSSID("\"home\"")
        assertEquals(listOf("home"), call(1, "getCurrentNetwork"))
    }

    @Test
    fun notificationPermissionLooksForThePackageAmongListeners() {
        assertEquals(listOf(false), call(2, "checkNotificationPermission"))
        // An enabled listener whose component is in this package counts as access.
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners", "${activity.packageName}/x.Listener")
        assertEquals(listOf(true), call(2, "checkNotificationPermission"))
    }

    @Test
    fun openRouteFromTheLaunchIntentIsConsumedOnce() {
        val launch = Intent(Intent.ACTION_MAIN).putExtra("open_route", "/chat?channel=2")
        // setup() runs the lifecycle, so the route extra is read from the launch intent.
        val routed = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(listOf("/chat?channel=2"), DartSide.call(routed, SYSTEM_CHANNELS[4], "consumeOpenRoute"))
        // The route is cleared once read, so a second call answers null.
        assertEquals(listOf(null), DartSide.call(routed, SYSTEM_CHANNELS[4], "consumeOpenRoute"))
    }

    @Test
    fun unknownMethodIsNotImplementedOnEverySet() {
        // Loops over every index, so a new set is covered without editing the test.
        for (set in SYSTEM_CHANNELS.indices) assertNull(call(set, "unknown"))
    }
}

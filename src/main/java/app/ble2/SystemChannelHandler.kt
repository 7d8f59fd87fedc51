/*
 * Answers Flutter method calls with Android system actions. The constructor's index picks which
 * method names this handler serves: 0 for sending the app to the background and opening
 * background-protection screens, 1 for Wi-Fi, 2 for notification-listener access, 3 for location
 * settings, and any other value for reading a stored pending route. Each known method replies once
 * on the result, and any other name gets notImplemented. The single-screen openers start an
 * activity with FLAG_ACTIVITY_NEW_TASK and report true as soon as startActivity returns, whatever
 * the user then does.
 */
package app.ble2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import com.niodyouwoh.dalora.MainActivity

/**
 * index is fixed when the handler is built, so one instance only ever answers one of the method
 * groups below.
 */
class SystemChannelHandler(private val activity: MainActivity, private val index: Int) : io.flutter.plugin.common.MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: io.flutter.plugin.common.MethodCall, result: io.flutter.plugin.common.MethodChannel.Result) {
        when (index) {
            0 -> {
                when (call.method) {
                     "moveToBackground" -> {
                        // The boolean that moveTaskToBack returns is ignored, and the reply is
                        // always true.
                        activity.moveTaskToBack(true)
                        result.success(true)
                    }
                    "openBackgroundProtectionSettings" -> {
                        // Candidates are tried in list order: maker-specific startup or auto-start
                        // screens first, then the generic battery-optimization list, then the
                        // app's details page as the last resort.
                        val candidates = mutableListOf<Intent>()
                        // The lowercased maker name is matched by substring so related brands
                        // share a branch. The when takes only the first matching branch, and an
                        // unmatched maker adds nothing here, which leaves just the two generic
                        // fallbacks.
                        val vendor = Build.MANUFACTURER.lowercase()
                        when {
                            vendor.contains("huawei") || vendor.contains("honor") -> {
                                candidates.add(MainActivity.newComponentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
                                candidates.add(MainActivity.newComponentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))
                            }
                            vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco") -> {
                                candidates.add(MainActivity.newComponentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                            }
                            vendor.contains("oppo") || vendor.contains("oneplus") || vendor.contains("realme") -> {
                                candidates.add(MainActivity.newComponentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
                                candidates.add(MainActivity.newComponentIntent("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"))
                            }
                            vendor.contains("vivo") || vendor.contains("iqoo") -> {
                                candidates.add(MainActivity.newComponentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
                                candidates.add(MainActivity.newComponentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"))
                            }
                            vendor.contains("samsung") -> {
                                // For this maker the app-details page becomes the first candidate,
                                // so it appears twice in the list; the later copy is reached only
                                // if this one fails.
                                candidates.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.parse("package:${activity.packageName}")
                                })
                            }
                        }

                        // These two generic screens are appended for every maker.
                        candidates.add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        candidates.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.parse("package:${activity.packageName}")
                        })

                        // Try each candidate until one resolves and launches
                        var opened = false
                        for (intent in candidates) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Resolving first skips screens that no installed activity handles, so
                            // absent maker-specific components are passed over instead of being
                            // launched. runCatching also turns an exception from the lookup into
                            // null.
                            val resolved = runCatching {
                                // API 33 and later use the ResolveInfoFlags overload; older
                                // versions pass plain int flags of 0.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    activity.packageManager.resolveActivity(intent, PackageFlags.resolveInfoFlags())
                                } else {
                                    @Suppress("DEPRECATION")
                                    activity.packageManager.resolveActivity(intent, 0)
                                }
                            }.getOrNull()
                            if (resolved == null) {
                                continue
                            }
                            // startActivity can still throw after a successful resolve, for
                            // example when the component is not exported. That failure counts as
                            // not launched, and the loop moves on to the next candidate.
                            val launched = runCatching {
                                activity.startActivity(intent)
                                true
                            }.getOrDefault(false)

                            if (launched) {
                                opened = true
                                break
                            }
                        }
                        
                        // The reply is true only if some candidate launched. For example, on an
                        // unmatched maker whose battery-optimization screen does not resolve, the
                        // app-details page opens and the reply is true; if every candidate fails,
                        // the reply is false.
                        result.success(opened)
                    }
                    else -> result.notImplemented()
                }
                }
            1 -> {
                when (call.method) {
                     "isWifiEnabled" -> {
                        // The WifiManager is taken from the application context rather than from
                        // the activity.
                        val wm = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        result.success(wm.isWifiEnabled)
                    }
                    "enableWifi" -> {
                        // This opens the Wi-Fi settings screen instead of switching the radio, and
                        // it reports true without knowing the outcome.
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        result.success(true)
                    }
                    "getCurrentNetwork" -> {
                         val wm = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                         // The platform returns the SSID wrapped in double quotes when it decodes
                         // as UTF-8, so "\"HomeNet\"" becomes HomeNet below. The replace removes
                         // every quote character, including any inside the name.
                         val info = wm.connectionInfo
                         var ssid = ""
                         if (info != null) {
                             val rawSsid: String? = info.ssid
                             if (rawSsid != null) {
                                 ssid = rawSsid.replace("\"", "")
                             }
                         }
                         // An empty name and the platform's "<unknown ssid>" placeholder are both
                         // sent to Flutter as null, so the caller never sees the placeholder text.
                         if (ssid.isNotEmpty() && ssid != "<unknown ssid>") {
                             result.success(ssid)
                         } else {
                             result.success(null)
                         }
                    }
                    else -> result.notImplemented()
                }
                }
            2 -> {
                when (call.method) {
                     "checkNotificationPermission" -> {
                        val packageName = activity.packageName
                        // The setting is a colon-separated list of enabled listener components. A
                        // missing setting means no listener is enabled and gives false; otherwise
                        // access counts as granted when the list contains this package name as a
                        // substring.
                        val flat = Settings.Secure.getString(activity.contentResolver, "enabled_notification_listeners")
                        val granted = flat != null && flat.contains(packageName)
                        result.success(granted)
                    }
                    "openNotificationSettings" -> {
                        // This only opens the access screen and returns true, so the caller has to
                        // call checkNotificationPermission again to learn whether access was
                        // granted.
                        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
                }
            3 -> {
                when (call.method) {
                     "openLocationSettings" -> {
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
                }
            else -> {
                when (call.method) {
                     "consumeOpenRoute" -> {
                        // The route is read and then removed, so each stored route is delivered
                        // once and a second call returns null. apply() updates the in-memory
                        // preferences at once and writes to disk later.
                        val prefs = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)
                        val route = prefs.getString("pending_route", null)
                        prefs.edit().remove("pending_route").apply()
                        result.success(route)
                    }
                    else -> result.notImplemented()
                }
                }
        }
    }
}

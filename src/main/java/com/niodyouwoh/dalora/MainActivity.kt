/*
 * Hosts the Flutter engine and wires the native side into it. configureFlutterEngine initializes
 * NativeBleManager, binds it to the engine, and registers on the engine's messenger the BLE method
 * channel, four BLE event streams, the indexed system and preferences channels and the scanner
 * channel. Each event stream goes through SinkHandler, which gives the manager the sink on listen
 * and null on cancel. A route carried by a launching or new intent is parked in the same
 * preferences file that backs PreferencesStore. cleanUpFlutterEngine unbinds the manager only
 * while it still points at this engine.
 */
package com.niodyouwoh.dalora

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ble.NativeBlePlugin
import app.ble2.NativeBleManager
import app.ble2.SystemChannelHandler
import camerax.feature.ProxyAdapter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import messaging.codec.PreferencesHandler
import messaging.codec.PreferencesStore
import scanner.MobileScannerHandler

/**
 * The app's start: registers every channel the native layer serves on the engine's messenger.
 */
class MainActivity : FlutterActivity() {
    /**
     * One file serves both the parked route and the PreferencesStore behind the preferences
     * channels.
     */
    val prefsName = "app_preferences"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles a cold start from a tapped notification, which launches the activity with an
        // open_route extra; onNewIntent covers an activity that is already running.
        keepOpenRoute(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        keepOpenRoute(intent)
    }

    /** A message notification's route waits in the preferences until consumeOpenRoute reads it. */
    private fun keepOpenRoute(intent: Intent?) {
        val route = intent?.getStringExtra("open_route") ?: return
        // The key is fixed, so a second route that arrives before the first is read replaces it;
        // apply writes in the background.
        getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("pending_route", route).apply()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The application context is passed rather than the activity; NativeBleService also calls
        // init, passing itself.
        NativeBleManager.init(applicationContext)
        // Stored so that cleanUpFlutterEngine can tell whether this engine is still the bound one.
        NativeBleManager.flutterBinding = flutterEngine
        MethodChannel(messenger, BLE_CHANNEL).setMethodCallHandler(NativeBlePlugin)
        // The lambda assigns the sink on listen and null on cancel, so the field is non-null only
        // while Dart listens.
        EventChannel(messenger, SCAN_RESULTS_CHANNEL).setStreamHandler(SinkHandler { NativeBleManager.scanResultSink = it })
        EventChannel(messenger, ADAPTER_STATE_CHANNEL).setStreamHandler(SinkHandler {
            NativeBleManager.adapterStateSink = it
            // Publishing right after the sink attaches gives a new listener the current adapter
            // state at once; adapterBroadcastReachesStream sees poweredOff as the first event.
            NativeBleManager.publishAdapterState()
        })
        EventChannel(messenger, CONNECTION_STATE_CHANNEL).setStreamHandler(SinkHandler(NativeBleManager::attachEventSink))
        EventChannel(messenger, NOTIFICATIONS_CHANNEL).setStreamHandler(SinkHandler(NativeBleManager::attachStateSink))
        // The index, not the name, tells SystemChannelHandler which method set a channel serves,
        // so the order of SYSTEM_CHANNELS fixes that mapping.
        SYSTEM_CHANNELS.forEachIndexed { index, name ->
            MethodChannel(messenger, name).setMethodCallHandler(SystemChannelHandler(this, index))
        }
        val store = PreferencesStore(getSharedPreferences(prefsName, Context.MODE_PRIVATE))
        // These are raw binary message handlers, not MethodChannels; each PreferencesHandler
        // learns its operation from its index, e.g. index 2 is app/preferences/setEncodedString.
        PREFERENCES_CHANNELS.forEachIndexed { index, name -> messenger.setMessageHandler(name, PreferencesHandler(store, index)) }
        MethodChannel(messenger, SCANNER_CHANNEL).setMethodCallHandler(ProxyAdapter(0, MobileScannerHandler()))
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Another activity may have bound its own engine since then; clearing only on a match
        // keeps that newer binding.
        if (NativeBleManager.flutterBinding === flutterEngine) NativeBleManager.flutterBinding = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /** Hands the sink of a listened stream to [attach], and null when the stream is cancelled. */
    private class SinkHandler(private val attach: (EventChannel.EventSink?) -> Unit) : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) = attach(events)

        /**
         * Passing null on cancel means the manager's field stops holding the sink of a closed
         * stream.
         */
        override fun onCancel(arguments: Any?) = attach(null)
    }

    companion object {
        /**
         * The Dart side must use these exact strings; the tests reach the channels through these
         * constants.
         */
        const val BLE_CHANNEL = "app/native_ble"
        const val SCAN_RESULTS_CHANNEL = "app/native_ble/scan_results"
        const val ADAPTER_STATE_CHANNEL = "app/native_ble/adapter_state"
        const val CONNECTION_STATE_CHANNEL = "app/native_ble/connection_state"
        const val NOTIFICATIONS_CHANNEL = "app/native_ble/notifications"
        const val SCANNER_CHANNEL = "app/scanner"

        /** SystemChannelHandler's method sets, by index: app, wifi, notifications, location, route. */
        val SYSTEM_CHANNELS = listOf("app", "wifi", "notifications", "location", "route").map { "app/system/$it" }

        /** PreferencesHandler's operations, by index. */
        val PREFERENCES_CHANNELS = listOf(
            "remove", "setBool", "setEncodedString", "setInt", "setDouble", "setString", "setStringList",
            "setList", "setEncodedList"
        ).map { "app/preferences/$it" }

        /**
         * JvmStatic lets Java call this as a static method on MainActivity without going through
         * Companion.
         */
        @JvmStatic
        fun newComponentIntent(packageName: String, className: String): Intent =
            Intent().setComponent(ComponentName(packageName, className))
    }
}

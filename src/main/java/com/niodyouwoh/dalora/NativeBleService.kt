package com.niodyouwoh.dalora

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.ble2.NativeBleManager

/** Keeps the BLE sessions alive in the foreground and reconnects the persisted targets when started. */
class NativeBleService : Service() {
    override fun onCreate() {
        super.onCreate()
        NativeBleManager.init(this)
        NativeBleManager.service = this
        NativeBleManager.startForeground()
        // With no stream listened to (as after the process died), background restore starts.
        NativeBleManager.scheduleRestore()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NativeBleManager.startForeground()
        // Targets without a session (e.g. after the process died) are reconnected with restore.
        NativeBleManager.loadPersistentTargets().filter { it.id !in NativeBleManager.devices }
            .forEach { NativeBleManager.connect(it.id, it.name, shouldRestore = true) }
        NativeBleManager.updateForegroundState()
        return START_STICKY
    }

    override fun onDestroy() {
        if (NativeBleManager.service === this) NativeBleManager.service = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

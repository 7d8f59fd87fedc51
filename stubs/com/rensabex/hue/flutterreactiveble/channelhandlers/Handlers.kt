// Stand-ins for the BLE plugin's channel handlers that are not in this tree (their source is not served here):
// static members called with (target, value). What each does is not revealed: each records the call
// (name, target, value) in `calls`. a_2, b_2 and c_2 are types only.
package com.rensabex.hue.flutterreactiveble.channelhandlers

import com.rensabex.hue.flutterreactiveble.ble.Recorder

object BleStatusHandler : Recorder() {
    fun e(target: a_2, o: Any?) = record("e", target, o)
    fun d(target: a_2, o: Any?) = record("d", target, o)
}

object CharNotificationHandler : Recorder() {
    fun b(target: b_2, o: Any?) = record("b", target, o)
    fun a(target: b_2, o: Any?) = record("a", target, o)
}

object DeviceConnectionHandler : Recorder() {
    fun a(target: D.g_2, o: Any?) = record("a", target, o)
}

object ScanDevicesHandler : Recorder() {
    fun d(target: c_2, o: Any?) = record("d", target, o)
    fun c(target: c_2, o: Any?) = record("c", target, o)
}

class a_2

class b_2

class c_2

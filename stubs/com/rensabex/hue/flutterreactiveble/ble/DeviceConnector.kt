// Stand-ins for the BLE plugin's own classes that are not in this tree (their source is not served here): static
// members called with (target, value). What each does is not revealed: each records the call (name, target, value)
// in `calls`; the predicates s, q and G answer with `answer`, set by whoever uses them; C makes the transformed
// stream from its inputs. c_2, h_2 and f are types only.
package com.rensabex.hue.flutterreactiveble.ble

open class Recorder {
    val calls = mutableListOf<List<Any?>>()
    var answer = false

    fun record(vararg call: Any?) { calls += call.toList() }

    fun ask(vararg call: Any?): Boolean { record(*call); return answer }
}

object DeviceConnector : Recorder() {
    fun v(target: c_2, o: Any?) = record("v", target, o)
    fun t(target: c_2, o: Any?) = record("t", target, o)
    fun s(target: h_2, o: Any?): Boolean = ask("s", target, o)
    fun q(target: h_2, o: Any?): Boolean = ask("q", target, o)
    fun C(target: f, upstream: t4.g_2): t4.i_2 = t4.i_2(target, upstream)
}

object ReactiveBleClient : Recorder() {
    fun a(target: h_2, o: Any?) = record("a", target, o)
    fun c(target: h_2, o: Any?) = record("c", target, o)
    fun G(target: H0.F_2, o: Any?): Boolean = ask("G", target, o)
}

class c_2

class h_2

class f

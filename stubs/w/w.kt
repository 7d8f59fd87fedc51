// Stand-ins for package w (camera library, not served here). E_2 is the capture-result listener, Z_2 an image, k0 a
// capture result. c0_2 owns an image reader: Q its lock, S a counter, d(reader) takes the reader (what it does with
// it is not revealed: recorded). v_2 is CameraX: n its shutdown step (what e() does is not revealed: counted), a the
// camera repository, d its executor.
package w

import java.util.concurrent.Executor

interface E_2 {
    fun a(result: k0)
}

class Z_2

class k0

class c0_2 {
    val Q = Any()
    var S = 0
    val readers = mutableListOf<C.k0>()
    fun d(reader: C.k0) { readers += reader }
}

class v_2(val a: C.M_2, val d: Executor) {
    val n = Step()

    class Step {
        var calls = 0
        fun e() { calls++ }
    }
}

// Stand-ins for package B (camera and Flutter internals, not served here). f is a task that picks its behaviour by
// mode and records its mode and its target R. As a resolver, a(future) in mode 1 (R: the camera repository C.M_2)
// keeps the future on the repository (e) for its release reports to complete; other modes keep nothing. j_2 is the
// key-event responder that receives the "handled" flag (supplied by the library).
package B

class f(val mode: Int, val R: Any?) {
    fun a(future: r2.PendingFuture) { if (mode == 1) (R as C.M_2).e = future }
}

interface j_2 {
    fun e(handled: Boolean)
}

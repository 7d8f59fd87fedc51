// Stand-ins for package B (camera and Flutter internals, not served here). f is a task that picks its behaviour by
// mode; what its modes do is not revealed, so it only records its mode and its target R. j_2 is the key-event
// responder that receives the "handled" flag (supplied by the library).
package B

class f(val mode: Int, val R: Any?)

interface j_2 {
    fun e(handled: Boolean)
}

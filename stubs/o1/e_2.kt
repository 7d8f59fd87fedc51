// Stand-in for o1.e_2 (camera library, not served here): a task that picks its behaviour by mode, run as
// (6, source, completer) and (9, cameraX, completer). What each mode does is not revealed; it does the plainest thing
// its arguments allow: running it completes the completer with the value it was given.
package o1

class e_2(val mode: Int, val value: Any?, val completer: Any?) : Runnable {
    override fun run() {
        (completer as? T.i_2)?.set(value)
    }
}

// Stand-ins for three camera-library internals of package k2 (not served here):
// H0_2.a() is the executor camera releases report back on; which executor is not revealed, so it is the plainest:
//   the task runs at once on the calling thread.
// h8.c(tag, msg) logs the message; the level is not revealed, it logs at debug.
// s5_2.a(resolver) is the get-future call: it makes the new pending future the caller stores (per its comment) and
//   hands it to the resolver, which keeps it to complete later; the future also records the resolver.
package k2

import android.util.Log
import java.util.concurrent.Executor

object H0_2 {
    fun a(): Executor = Executor { it.run() }
}

object h8 {
    fun c(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

object s5_2 {
    fun a(resolver: B.f): r2.a_2 = r2.PendingFuture(resolver).also { resolver.a(it) }
}

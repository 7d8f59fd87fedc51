// Stand-in for the camera library's future r2.a_2 (not served here). As the caller's comments say, a listener given
// to a(listener, executor) runs on that executor once the future completes (at once if it already has).
// PendingFuture is an invented concrete form, completed by complete(); it records what it was made from (source).
package r2

import java.util.concurrent.Executor

interface a_2 {
    fun a(listener: Runnable, executor: Executor)
}

class PendingFuture(val source: Any? = null) : a_2 {
    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    var isDone = false
        private set

    override fun a(listener: Runnable, executor: Executor) {
        synchronized(this) { if (!isDone) { listeners += listener to executor; return } }
        executor.execute(listener)
    }

    fun complete() {
        val toRun = synchronized(this) {
            if (isDone) return
            isDone = true
            listeners.toList().also { listeners.clear() }
        }
        for ((listener, executor) in toRun) executor.execute(listener)
    }
}

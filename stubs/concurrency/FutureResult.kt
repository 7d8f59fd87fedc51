// Stand-in for a library future type (not served here): the only one ever made is a future already
// completed with its value (FutureUtils.immediate).
package concurrency

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class FutureResult(private val value: Any?) : Future<Any?> {
    override fun cancel(mayInterruptIfRunning: Boolean) = false

    override fun isCancelled() = false

    override fun isDone() = true

    override fun get(): Any? = value

    override fun get(timeout: Long, unit: TimeUnit): Any? = value
}

// Stand-in for the transport runtime's rescheduler (not served here): it holds the event store and the
// scheduler. What schedule's number and flag mean is not in the code.
package transportupload

import transport.TransportContext
import transportstore.EventDatabase

fun interface ContextScheduler {
    fun schedule(context: TransportContext, attempt: Int, force: Boolean)
}

class ContextRescheduler(@JvmField val store: EventDatabase, @JvmField val scheduler: ContextScheduler)

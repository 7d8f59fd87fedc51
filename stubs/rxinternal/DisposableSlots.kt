// Stand-in for Rx's disposable helpers (not served here): setOnce stores the handle in an empty slot;
// a later handle is not stored (what else a second call does is not in the code) and false is returned.
package rxinternal

import rxdispose.DisposableHandle
import rxops.ObserverRelay

object DisposableSlots {
    @JvmStatic
    fun setOnce(relay: ObserverRelay, handle: DisposableHandle): Boolean {
        if (relay.subscription != null) return false
        relay.subscription = handle
        return true
    }
}

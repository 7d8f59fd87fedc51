// Stand-in for an Rx operator's observer (not served here): it holds its downstream observer and the
// slot for its subscription.
package rxops

import rxdispose.DisposableHandle
import rxobserve.StreamObserver

class ObserverRelay(@JvmField val downstream: StreamObserver) {
    @JvmField
    var subscription: DisposableHandle? = null
}

// Stand-in for an Rx observer (not served here).
package rxobserve

import rxdispose.DisposableHandle

interface StreamObserver {
    fun onSubscribe(disposable: DisposableHandle)
    fun onResult(o: Any?)
    fun onError(e: Throwable)
    fun onComplete()
}

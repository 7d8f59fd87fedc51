// Stand-in for the futures library internals (not served here): callbacks and transforms, a ready
// future, and a list future whose completer is stored once it is attached.
package futures

import completer.ResultCompleter
import concurrency.FutureResult

interface AsyncTransform {
    fun apply(o: Any?): FutureResult
}

interface FutureListener {
    fun onResult(o: Any?)

    fun onFutureFailure(e: Throwable)
}

object FutureUtils {
    @JvmStatic
    fun immediate(value: Any?): FutureResult = FutureResult(value)
}

class ListFuture {
    var completer: ResultCompleter? = null
}

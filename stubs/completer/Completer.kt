// Stand-in for the concurrent-futures completer (not served here): a completer is set, with a value or
// an exception, once; later calls return false and change nothing.
package completer

interface CompleterResolver {
    fun setFutureResult(completer: ResultCompleter): Any
}

class ResultCompleter {
    var isDone = false
        private set
    var value: Any? = null
        private set
    var exception: Throwable? = null
        private set

    fun set(value: Any?): Boolean = complete { this.value = value }

    fun setException(e: Throwable): Boolean = complete { exception = e }

    private inline fun complete(store: () -> Unit): Boolean {
        if (isDone) return false
        store()
        isDone = true
        return true
    }
}

// Stand-ins for package T (the camera library's completer, not served here): j_2 takes a completer and returns a
// label; i_2 is the completer. Its members are not revealed (the caller only passes it on and stores it): the
// plainest form records the first value it is completed with.
package T

interface j_2 {
    fun H(completer: i_2): Any
}

class i_2 {
    var isSet = false
        private set
    var value: Any? = null
        private set

    fun set(value: Any?) {
        if (!isSet) { this.value = value; isSet = true }
    }
}

// Stand-ins for package x4 (BLE stream library, not served here): a consumer and a predicate. Which of the two
// names declares accept and which test is not revealed; this takes c_2 for accept and e_2 for test.
package x4

interface c_2 {
    fun accept(o: Any?)
}

interface e_2 {
    fun test(o: Any?): Boolean
}

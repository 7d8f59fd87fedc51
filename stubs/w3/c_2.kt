// Stand-in for w3.c_2 (BLE library, not served here): an entry whose c() is called; supplied by the library.
package w3

interface c_2 {
    fun c()
}

// Stand-in for V3.g_2 (camera library, not served here): takes a capture result; supplied by the library.
package V3

interface g_2 {
    fun a(result: w.k0)
}

// Stand-ins for package B3 (BLE library, not served here): types only, compared by identity; g_2 is taken as a
// kind of f, so that the caller's equality check can hold.
package B3

open class f

class g_2 : f()

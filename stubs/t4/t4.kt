// Stand-ins for package t4 (BLE stream library, not served here): j_2 transforms an upstream g_2 into an i_2.
// What the transformed stream does is not revealed: i_2 only records what it was made from.
package t4

interface j_2 {
    fun t(upstream: g_2): i_2
}

class g_2

class i_2(val transform: Any?, val upstream: g_2)

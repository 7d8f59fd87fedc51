// Stand-ins for package R0 (SQLite helper internals, not served here): c_2 makes a database opener from a
// configuration b_2 (database name b, callback c); d_2 is the opener type.
package R0

interface c_2 {
    fun c(configuration: b_2): d_2
}

class b_2(val b: String?, val c: H0.C_2)

interface d_2

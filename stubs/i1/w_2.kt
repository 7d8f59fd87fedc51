// Stand-in for the background-work library's logger helper (an obfuscated internal, not served
// here): g makes a log tag from a name. The caller does not reveal more, so the tag is the name.
package i1

object w_2 {
    fun g(name: String): String = name
}

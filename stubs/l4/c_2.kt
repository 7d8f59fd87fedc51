// Stand-in for l4.c_2 (the Flutter engine's message reply, not served here): receives the decoded reply.
package l4

interface c_2 {
    fun j(o: Any?)
}

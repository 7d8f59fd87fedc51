// Stand-in for a dependency-injection provider (not served here): what it provides is not in the code.
package inject

fun interface InstanceSource {
    fun get(): Any?
}

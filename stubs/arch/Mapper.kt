// Stand-in for an architecture-components function type (not served here): what it maps is not in the
// code, so it only declares apply.
package arch

fun interface Mapper {
    fun apply(value: Any?): Any?
}

// Stand-in for an Rx predicate (not served here).
package rxfunc

interface ItemPredicate {
    fun test(o: Any?): Boolean
}

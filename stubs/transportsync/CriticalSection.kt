// Stand-in for the transport runtime's critical section (not served here).
package transportsync

interface CriticalSection {
    fun loadTransportContexts(): Any?
}

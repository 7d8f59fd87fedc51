// Stand-in for the transport runtime's context (not served here): a backend, a priority and extras, the
// columns it is stored in.
package transport

class TransportContext(val backendName: String, val priority: Int, val extras: ByteArray?)

// Stand-in for a Play services remote call (not served here).
package tasks

interface RemoteInvocation {
    fun sendTransaction(clientObject: Any?, completion: Any?)
}

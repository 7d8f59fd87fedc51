// Stand-in for an Rx disposable (not served here): only stored; nothing of it is called.
package rxdispose

interface DisposableHandle

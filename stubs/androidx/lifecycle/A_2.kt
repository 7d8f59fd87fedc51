// Stand-in for an obfuscated androidx.lifecycle internal (androidx is not served here): only created,
// as ProxyAdapter(8)'s default target; nothing of it is called.
package androidx.lifecycle

class A_2

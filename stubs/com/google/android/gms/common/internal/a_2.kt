// Stand-in for an obfuscated Play services client (not served here): what q() looks up is not in the
// code; it hands on the service it was given.
package com.google.android.gms.common.internal

open class a_2(private val service: Any?) {
    fun q(): Any? = service
}

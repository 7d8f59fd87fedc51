/*
 * Holds one shared tag string, exposed to Java as a static field.
 */
package work

import i1.w_2

public object WorkForegroundTags {
    @JvmField
    public val TAG: String = w_2.g("WorkForegroundRunnable")
}

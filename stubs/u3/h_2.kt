// Stand-in for u3.h_2 (BLE library's logger, not served here). d(level) is the log-level gate: true when messages at
// that android Log level pass the threshold `level`; the default threshold is not revealed, this takes android's
// default loggable level, INFO. f(msg) logs msg at verbose (the caller gates it at level 2, VERBOSE); the tag is not
// revealed: "u3.h_2".
package u3

import android.util.Log

object h_2 {
    @Volatile var level = Log.INFO

    fun d(level: Int): Boolean = level >= this.level

    fun f(msg: String) {
        Log.v("u3.h_2", msg)
    }
}

// Stand-in for an outside device session: n(delayMs) finalizes it after delayMs (0 is now).
package y

import android.util.Log

class C0_2 {
    @Volatile
    var finalized: Boolean = false
        private set

    fun n(delayMs: Long) {
        if (delayMs > 0) Thread.sleep(delayMs)
        finalized = true
        Log.d("C0_2", "Session finalized")
    }
}

// Stand-in for an outside device session: finalize(delayMs) finalizes it after delayMs (0 is now).
package device

import android.util.Log

class DeviceSession {
    @Volatile
    var finalized: Boolean = false
        private set

    fun finalize(delayMs: Long) {
        if (delayMs > 0) Thread.sleep(delayMs)
        finalized = true
        Log.d("DeviceSession", "Session finalized")
    }
}

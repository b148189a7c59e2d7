package util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object ContextUtils {
    // The flags (4 is RECEIVER_NOT_EXPORTED) exist from API 33 on and are left off below it.
    fun registerReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        permission: String?,
        flags: Int,
    ): Intent? = if (Build.VERSION.SDK_INT >= 33) {
        context.registerReceiver(receiver, filter, permission, null, flags)
    } else {
        context.registerReceiver(receiver, filter, permission, null)
    }
}

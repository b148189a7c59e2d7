package util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object ContextUtils {
    // The flags, such as RECEIVER_NOT_EXPORTED, exist from API 33 on and are left off below it.
    fun registerReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        permission: String?,
        flags: Int,
    ): Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, permission, null, flags)
    } else {
        context.registerReceiver(receiver, filter, permission, null)
    }
}

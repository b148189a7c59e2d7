package app.vpn.control

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.vpn.logging.AppLogger
import com.vpncore.client.service.ServiceBinder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

// A connection to the one service behind intent.
internal class BoundService(val intent: Intent, private val onDisconnected: () -> Unit) : ServiceConnection {
    private val binder = CompletableDeferred<ServiceBinder>()
    private var bound = false

    fun bind(): Result<Unit> = runCatching {
        val ok = AppLogger.context().bindService(intent, this, Context.BIND_AUTO_CREATE)
        // A bind that returned false still holds the connection until it is unbound.
        bound = true
        check(ok) { "bindService returned false for ${intent.component}" }
    }

    suspend fun <T> withService(timeoutMs: Long, block: (ServiceBinder) -> T): Result<T> = runCatching {
        block(withTimeout(timeoutMs) { binder.await() })
    }

    // Stops the service through the binding; with no binder connected there is nothing to stop.
    suspend fun cleanUp(): Result<Unit> = runCatching {
        if (binder.isCompleted) binder.await().stop()
    }

    fun release() {
        if (bound) {
            bound = false
            AppLogger.context().unbindService(this)
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        (service as? ServiceBinder)?.let { binder.complete(it) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        onDisconnected()
    }
}

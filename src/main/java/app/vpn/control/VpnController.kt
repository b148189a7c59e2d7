/*
 * Coordinates starting, switching and stopping a background VPN or proxy service through one bound
 * connection. A mutex serializes every change to that connection and to startTime. applyOptions
 * picks VpnService or ProxyService from options.enable. When the mode flips, it first stops the
 * other mode's service, then binds if needed and calls start with a 5000 ms limit. startTime
 * doubles as the running flag, and shutdown and reset clear it along with the binding.
 */
package app.vpn.control

import android.content.Intent
import app.vpn.logging.AppLogger
import app.vpn.settings.OptionsStore
import app.vpn.util.IntentFactory
import com.vpncore.client.core.Core
import com.vpncore.client.service.ProxyService
import com.vpncore.client.service.VpnService
import com.vpncore.client.service.models.VpnOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public object VpnController {
    /**
     * Guards boundService and startTime; private helpers that touch them, such as switchService
     * and releaseBoundService, expect it to be held already.
     */
    private val mutex: Mutex = Mutex()

    private var boundService: BoundService? = null
    @Volatile
    private var startTime: Long = 0

    public suspend fun reset(): Any? {
        mutex.withLock {
            releaseBoundService()
            startTime = 0
        }
        // The launch happens after the lock is released, once the binding and start time have been
        // cleared.
        return ServiceLauncher.launch()
    }

    // Stops the service behind the given intent, binding to it first if it is not the current one.
    // Called with the mutex already held.
    private suspend fun switchService(intent: Intent) {
        val current = boundService
        if (current != null && current.intent.component == intent.component) {
            current.withService(5000L) { it.stop() }.exceptionOrNull()?.let { e ->
                AppLogger.error("Unable to stop previous service: $e")
            }
            releaseBoundService()
            return
        }
        // This temporary connection has a no-op callback and is released after the stop attempt,
        // whether binding or stopping failed.
        val connection = BoundService(intent) {}
        val result = connection.bind().mapCatching {
            connection.withService(5000L) { it.stop() }.getOrThrow()
        }
        result.exceptionOrNull()?.let { e ->
            AppLogger.error("Unable to stop previous service: $e")
        }
        connection.release()
    }

    public suspend fun shutdown() {
        mutex.withLock {
            var stopped = false
            val current = boundService
            if (current != null) {
                val result = current.withService(5000L) { it.stop() }
                result.exceptionOrNull()?.let { e ->
                    AppLogger.error("Unable to stop background service: $e")
                }
                stopped = result.isSuccess
            }
            releaseBoundService()
            // Fall back to stopping the services directly when the bound one did not confirm
            if (!stopped) {
                stopServices()
            }
            startTime = 0
        }
    }

    // Returns the start time of the running service, or 0 when it could not be started.
    public suspend fun applyOptions(options: VpnOptions): Long {
        return mutex.withLock {
            // Previous options count only while running, so with startTime at 0 no mode switch is
            // attempted.
            val previous: VpnOptions? = if (startTime == 0L) null else OptionsStore.options
            OptionsStore.options = options

            val newIntent: Intent = if (options.enable) {
                IntentFactory.create(VpnService::class)
            } else {
                IntentFactory.create(ProxyService::class)
            }

            // Example: running with enable=true and new options with enable=false stops VpnService
            // and sets startTime to 0, so wasRunning is false and ProxyService gets start(false).
            if (previous != null && previous.enable != options.enable) {
                val switchIntent = if (previous.enable) {
                    IntentFactory.create(VpnService::class)
                } else {
                    IntentFactory.create(ProxyService::class)
                }
                switchService(switchIntent)
                startTime = 0
            }

            val wasRunning = startTime != 0L
            if (boundService?.intent?.component != newIntent.component) {
                releaseBoundService()
                // lateinit lets the callback refer to its own connection; the identity check keeps
                // a callback from an older connection from clearing a newer one.
                lateinit var connection: BoundService
                connection = BoundService(newIntent) {
                    if (boundService === connection) {
                        boundService = null
                    }
                }
                boundService = connection
                val bindError = connection.bind().exceptionOrNull()
                if (bindError != null) {
                    AppLogger.error("Unable to bind background service: $bindError")
                    releaseBoundService()
                    startTime = 0
                    return startTime
                }
            }

            // If boundService has been cleared after binding, 0 is returned and startTime is left
            // as it is.
            val current = boundService ?: return 0L
            val started = current.withService(5000L) { it.start(wasRunning) }
            if (started.isSuccess) {
                // A repeated call with the same mode keeps the original start time instead of
                // refreshing it.
                if (startTime == 0L) {
                    startTime = System.currentTimeMillis()
                }
                return startTime
            }
            AppLogger.error("Unable to start background service: ${started.exceptionOrNull()}")
            // A failed start is cleaned up before the connection is dropped, so the service is not
            // left half started.
            current.cleanUp().exceptionOrNull()?.let { e ->
                AppLogger.error("Unable to clean up failed background service start: $e")
            }
            releaseBoundService()
            startTime = 0
            startTime
        }
    }

    public suspend fun isVpnServiceRunning(): Boolean = mutex.withLock {
        startTime != 0L && boundService?.intent?.component ==
            IntentFactory.create(VpnService::class).component
    }

    public suspend fun isRunningWithOptions(options: VpnOptions): Boolean = mutex.withLock {
        // Uses VpnOptions equality against the stored options, which applyOptions replaces even
        // when the start later fails.
        startTime != 0L && boundService != null && OptionsStore.options == options
    }

    private fun stopServices() {
        listOf<Intent>(
            IntentFactory.create(VpnService::class),
            IntentFactory.create(ProxyService::class)
            ).forEach { intent ->
            kotlin.runCatching {
                AppLogger.context()
                    .stopService(intent)
            }.exceptionOrNull()?.let { e ->
                AppLogger.error(
                    "Unable to stop ${intent.component?.className}: $e"
                )
            }
        }
    }

    private fun releaseBoundService() {
        boundService?.release()
        boundService = null
    }

    public suspend fun requestCore(path: String, namespace: String): Result<String> =
        kotlin.runCatching {
            // Suspends until Core delivers its message; runCatching turns a thrown exception into
            // a failed Result.
            suspendCancellableCoroutine<String> { continuation ->
                Core.request(path, namespace) { message ->
                    continuation.resume(message)
                }
            }
        }
}

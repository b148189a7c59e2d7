/*
 * Wraps one of three suspending jobs as a function object that takes a CoroutineScope; the public
 * constructor used decides which job runs, and invoke branches on that choice. The two untyped
 * slots are cast back to the types each constructor put there. One job starts a block in a
 * runner's scope and waits for it with a time limit. Another writes the long argument into
 * settings under a named key. The last waits the given time and then finalizes a device session.
 */
package app.net

import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import device.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import settings.PreferenceWriter
import settings.SettingsStore

/**
 * Only the public constructors below set kind, so each kind always arrives with the value and
 * owner types that invoke casts them to.
 */
class FinalizingCoroutine private constructor(
    private val kind: Int,
    private val timeoutMs: Long,
    private val value: Any?,
    private val owner: Any?
) : suspend (CoroutineScope) -> Any? {

    constructor(timeoutMs: Long, session: DeviceSession) : this(2, timeoutMs, null, session)

    constructor(runner: TaskScope, block: suspend () -> Any?, timeoutMs: Long) : this(0, timeoutMs, runner, block)

    /**
     * Here timeoutMs holds the number that is stored, not a time limit.
     */
    constructor(key: String, writer: PreferenceWriter, timeoutMs: Long) : this(1, timeoutMs, key, writer)

    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                // Starts the block in the runner's scope and waits at most timeoutMs for its result
                val runner = value as TaskScope
                val block = owner as suspend () -> Any?
                val deferred = runner.scope.async(runner.context) { block() }
                // The async job belongs to runner.scope, so a timeout ends this wait with a
                // TimeoutCancellationException but does not by itself cancel that job.
                return withTimeout(timeoutMs) { deferred.await() }
            }
            1 -> {
                // Stores the long value under the given preference key
                val key = longPreferencesKey(value as String)
                val context = (owner as PreferenceWriter).context
                val store = SettingsStore.get(context)
                // DataStore edit suspends until the change has been written, so returning Unit
                // means the value is stored.
                store.edit { it[key] = timeoutMs }
                return Unit
            }
            else -> {
                // The scope's text form is used only in the log line.
                val name = scope.toString()
                Log.d("CXCP", "Finalizing " + name + " in " + timeoutMs + " ms")
                // If the scope is cancelled during the delay, finalize(0L) never runs.
                delay(timeoutMs)
                (owner as DeviceSession).finalize(0L)
                return Unit
            }
        }
    }
}

/*
 * Checks three forms of FinalizingCoroutine, each run as a suspend block on a CoroutineScope. The
 * first runs a block with a timeout on a TaskScope. The second saves a number under a key through
 * a PreferenceWriter. The third finalizes a DeviceSession after a delay.
 */
package app.net

import androidx.datastore.preferences.core.longPreferencesKey
import device.DeviceSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.PreferenceWriter
import settings.SettingsStore

@RunWith(RobolectricTestRunner::class)
class FinalizingCoroutineTest {
    /**
     * A SupervisorJob scope, so a block that fails or outlives its caller does not cancel other
     * work in it.
     */
    private val runner = TaskScope(CoroutineScope(SupervisorJob()), Dispatchers.Default)

    @Test
    fun blockResultWithinTheTimeout() = runBlocking {
        assertEquals("ok", coroutineScope(FinalizingCoroutine(runner, { delay(10); "ok" }, 1_000)))
    }

    @Test
    fun timeoutThrowsWhileTheBlockRunsOn() = runBlocking {
        val finished = CompletableDeferred<String>()
        val late = runCatching {
            // A 10 ms limit on a 100 ms block: the caller gets the timeout while the block keeps
            // running, and the block completes finished with "late" afterwards.
            coroutineScope(FinalizingCoroutine(runner, { delay(100); finished.complete("late") }, 10))
        }
        assertTrue(late.exceptionOrNull() is TimeoutCancellationException)
        assertFalse(finished.isCompleted)
        assertEquals("late", finished.await())
    }

    @Test
    fun numberLandsInSettingsStore() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        coroutineScope(FinalizingCoroutine("last_check", PreferenceWriter(app), 42L))
        // Reads the store's first emitted snapshot and looks up the long under the same key.
        assertEquals(42L, SettingsStore.get(app).data.first()[longPreferencesKey("last_check")])
    }

    @Test
    fun sessionIsFinalizedAfterTheDelayUnlessCancelled() = runBlocking {
        val session = DeviceSession()
        async(block = FinalizingCoroutine(20, session)).await()
        assertTrue(session.finalized)

        val kept = DeviceSession()
        val scope = CoroutineScope(Dispatchers.Default)
        // Cancelled at about 20 ms, long before the 1000 ms delay ends, so the session must stay
        // unfinalized.
        val job = scope.launch { FinalizingCoroutine(1_000, kept).invoke(this) }
        delay(20)
        job.cancelAndJoin()
        assertFalse(kept.finalized)
    }
}

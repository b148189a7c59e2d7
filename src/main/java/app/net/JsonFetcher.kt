package app.net

import K.V_2
import android.util.Log
import api.JsonRequest
import java.io.BufferedReader
import java.io.InputStreamReader
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import u.c0_2
import u.m0_2
import u.y_2
import x.o_2
import y.K0_2
import y.Opening
import y.Y_2
import y.g1_2
import y.o0_2
import y.w_2

/**
 * Constructors put their arguments into state, source, target and callback in differing orders,
 * and each branch of invoke casts them to match its own constructor.
 */
class JsonFetcher private constructor(
    private val kind: Int,
    private val state: Any?,
    private val source: Any?,
    private val target: Any?,
    private val callback: Any?
) : suspend (CoroutineScope) -> Any? {

    constructor(runner: SerialRunner, block: suspend CoroutineScope.() -> Any?) : this(0, null, block, null, runner)

    constructor(
        request: JsonRequest,
        headers: Map<String, String>,
        onSuccess: suspend (JSONObject) -> Unit,
        onError: suspend (String) -> Unit
    ) : this(1, request, onSuccess, headers, onError)

    /**
     * The caller's kind picks the branch, and first, second and third land in source, target and
     * callback.
     */
    constructor(stub: y_2, first: Any?, second: Any?, third: Any?, kind: Int) : this(kind, stub, first, second, third)

    constructor(stub: y_2, parameters: Map<String, String>, request: c0_2, listener: V_2) :
        this(3, stub, request, parameters, listener)

    constructor(owner: m0_2, request: c0_2, parameters: Map<String, String>, listener: V_2) :
        this(5, owner, request, parameters, listener)

    constructor(client: g1_2, channel: String, config: Y_2) : this(6, null, client, channel, config)

    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                // Runs the block in its own scope while holding the runner's mutex
                scope.coroutineContext.ensureActive()
                val lock = (callback as SerialRunner).mutex
                // The finally releases the mutex even when the block throws, so blocks sharing a
                // runner run one at a time.
                lock.lock(null)
                try {
                    // coroutineScope returns only after every child the block launched completes,
                    // so the lock covers those children too.
                    coroutineScope(source as suspend CoroutineScope.() -> Any?)
                } finally {
                    lock.unlock(null)
                }
                return Unit
            }
            1 -> {
                val cb = callback as suspend (String) -> Unit
                val wrapper = state as JsonRequest
                val headers = target as Map<String, String>
                // Failures become onError calls rather than thrown exceptions, and this also
                // catches a JSONException from parsing and anything onSuccess throws; a
                // cancellation is thrown on so that the calling coroutine stops.
                try {
                    val conn = JsonRequest.urlOf(wrapper).openConnection() as HttpsURLConnection
                    conn.setRequestMethod("GET")
                    conn.setRequestProperty("Accept", "application/json")
                    for (entry in headers.entries) {
                        conn.setRequestProperty(entry.key, entry.value)
                    }
                    val code = conn.getResponseCode()
                    // Only 200 counts as success, and any other code, including other 2xx codes,
                    // goes to onError.
                    if (code == 200) {
                        val input = conn.getInputStream()
                        val reader = BufferedReader(InputStreamReader(input))
                        val body = StringBuilder()
                        try {
                            while (true) {
                                // readLine drops line breaks, so the body is the lines joined with
                                // nothing between them.
                                val line = reader.readLine() ?: break
                                body.append(line)
                            }
                        } finally {
                            reader.close()
                            input.close()
                        }
                        val json = JSONObject(body.toString())
                        val uu = source as suspend (JSONObject) -> Unit
                        uu(json)
                        return Unit
                    } else {
                        conn.disconnect()
                        cb("Bad response code: " + code)
                        return Unit
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    val msg = e.message
                    // An exception without a message is reported by its toString.
                    val m = if (msg != null) msg else e.toString()
                    cb(m)
                    return Unit
                }
            }
            2 -> {
                val stub = y_2.m(state as y_2)
                val pair = stub.l(source as Map<String, String>, target as c0_2, callback as V_2)
                return pair.await()
            }
            3 -> {
                val stub = y_2.m(state as y_2)
                return stub.j(target as Map<String, String>, source as c0_2, callback as V_2).await()
            }
            4 -> {
                val stub = y_2.m(state as y_2)
                val pair = stub.d(source as List<Any>, target as List<Any>, callback as List<Any>)
                return pair.await()
            }
            5 -> {
                val owner = state as m0_2
                m0_2.m(owner, source as c0_2, target as Map<String, String>, callback as V_2).await()
                return Unit
            }
            else -> {
                val channel = target as String
                val client = source as g1_2
                val res = client.b(channel, callback as Y_2, { }) as K0_2
                val conn = res.a
                // A failed open returns w_2 with both fields null instead of throwing.
                if (conn == null) {
                    Log.e("CXCP", "Failed to open " + o_2.b(channel) + "!")
                    return w_2(null, null)
                }
                // Waits past the opening state for the device to report opened, closed or an error
                val result = conn.u.first { it !is Opening }
                if (result is o0_2) {
                    Log.i("CXCP", o_2.b(channel) + " opened successfully.")
                    return w_2(result.a, conn)
                } else {
                    Log.e("CXCP", "Failed to open " + o_2.b(channel) + "!")
                    return w_2(null, null)
                }
            }
        }
    }
}

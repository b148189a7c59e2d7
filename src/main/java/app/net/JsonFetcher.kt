/*
 * Bundles several network and device tasks as one suspending function object; each public
 * constructor fixes kind and the slots that invoke reads back by casting. Kind 0 runs a block
 * under a runner's mutex, so blocks on one runner run one at a time. Kind 1 sends an HTTPS GET and
 * passes the parsed JSON or an error text to callbacks. Kinds 2 to 5 forward stored arguments to
 * CallStub or CallOwner calls and await them. Any other kind opens a device channel and waits for
 * its outcome.
 */
package app.net

import android.util.Log
import api.JsonRequest
import calls.CallListener
import calls.CallOwner
import calls.CallRequest
import calls.CallStub
import device.ChannelConfig
import device.ChannelNames
import device.DeviceClient
import device.OpenOutcome
import device.Opened
import device.Opening
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * The meaning of state, source, target and callback depends on kind, so reading a slot needs the
 * matching constructor's argument order.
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
     * The caller passes kind directly: invoke reads kind 2 as a map, a CallRequest and a listener,
     * and kind 4 as three lists.
     */
    constructor(stub: CallStub, first: Any?, second: Any?, third: Any?, kind: Int) : this(kind, stub, first, second, third)

    /**
     * The request goes into source and the parameters into target, the reverse of kind 2, and
     * branch 3 reads them in that order.
     */
    constructor(stub: CallStub, parameters: Map<String, String>, request: CallRequest, listener: CallListener) :
        this(3, stub, request, parameters, listener)

    constructor(owner: CallOwner, request: CallRequest, parameters: Map<String, String>, listener: CallListener) :
        this(5, owner, request, parameters, listener)

    /**
     * This kind falls to the else branch, because invoke treats every kind above 5 as a channel
     * open.
     */
    constructor(client: DeviceClient, channel: String, config: ChannelConfig) : this(6, null, client, channel, config)

    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                // Runs the block in its own scope while holding the runner's mutex
                scope.coroutineContext.ensureActive()
                val lock = (callback as SerialRunner).mutex
                // Mutex is fair, so waiting blocks run in the order they arrived.
                lock.lock(null)
                try {
                    // coroutineScope returns only after every child the block launches has
                    // finished, so the lock covers all of them; the block's result is dropped.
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
                    // A plain http URL makes this cast throw ClassCastException, which the catch
                    // below turns into an onError call.
                    val conn = JsonRequest.urlOf(wrapper).openConnection() as HttpsURLConnection
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Accept", "application/json")
                    // setRequestProperty replaces an earlier value, so a caller header named
                    // Accept overrides the default.
                    for (entry in headers.entries) {
                        conn.setRequestProperty(entry.key, entry.value)
                    }
                    // Reading responseCode sends the request.
                    val code = conn.responseCode
                    if (code == HttpURLConnection.HTTP_OK) {
                        val input = conn.inputStream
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
                        val onSuccess = source as suspend (JSONObject) -> Unit
                        onSuccess(json)
                        return Unit
                    } else {
                        conn.disconnect()
                        // The error body is not read; a 404 gives the message "Bad response code:
                        // 404".
                        cb("Bad response code: " + code)
                        return Unit
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // When the exception has no message, its toString is used.
                    cb(e.message ?: e.toString())
                    return Unit
                }
            }
            2 -> {
                val stub = CallStub.m(state as CallStub)
                return stub.l(source as Map<String, String>, target as CallRequest, callback as CallListener).await()
            }
            3 -> {
                val stub = CallStub.m(state as CallStub)
                return stub.j(target as Map<String, String>, source as CallRequest, callback as CallListener).await()
            }
            4 -> {
                val stub = CallStub.m(state as CallStub)
                return stub.d(source as List<Any>, target as List<Any>, callback as List<Any>).await()
            }
            5 -> {
                // The awaited result is discarded and Unit returned.
                CallOwner.m(state as CallOwner, source as CallRequest, target as Map<String, String>, callback as CallListener).await()
                return Unit
            }
            else -> {
                val channel = target as String
                val client = source as DeviceClient
                val conn = client.open(channel, callback as ChannelConfig) { }.connection
                // A failed open returns OpenOutcome with both fields null instead of throwing.
                if (conn == null) {
                    Log.e("CXCP", "Failed to open " + ChannelNames.describe(channel) + "!")
                    return OpenOutcome(null, null)
                }
                // Waits past the opening state for the device to report opened, closed or an error
                val result = conn.states.first { it !is Opening }
                if (result is Opened) {
                    Log.i("CXCP", ChannelNames.describe(channel) + " opened successfully.")
                    // On success both the handle and the connection are returned, so the caller
                    // can keep using the channel.
                    return OpenOutcome(result.handle, conn)
                } else {
                    Log.e("CXCP", "Failed to open " + ChannelNames.describe(channel) + "!")
                    return OpenOutcome(null, null)
                }
            }
        }
    }
}

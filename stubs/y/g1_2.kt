// Stand-in for an outside device client that knows the channels given to its constructor; the
// devices on the failing channels report an error while opening.
package y

class g1_2(private val channels: List<String>, private val failing: List<String> = emptyList()) {
    // An open connection for a known channel, none for another.
    fun b(channel: String, config: Y_2, onClosed: () -> Unit): K0_2 {
        val index = channels.indexOf(channel)
        return K0_2(if (index < 0) null else Link(index, channel in failing))
    }
}

// Result of an open: a, the connection, or null when the channel could not be opened.
class K0_2(val a: Link?)

// An open connection: u reports Opening and then o0_2 with its handle, or Closed when the device
// fails, and stays open as a device's state does.
class Link(handle: Int, fails: Boolean) {
    val u: kotlinx.coroutines.flow.Flow<Any> = kotlinx.coroutines.flow.flow {
        emit(Opening)
        emit(if (fails) Closed else o0_2(handle))
        kotlinx.coroutines.awaitCancellation()
    }
}

// The state before the device has opened or failed.
object Opening

// The device closed after an error.
object Closed

// The opened state, a being the device handle.
class o0_2(val a: Any)

// Outcome of opening a channel: handle and connection, or both null.
data class w_2(val a: Any?, val b: Any?)

// Channel configuration.
class Y_2

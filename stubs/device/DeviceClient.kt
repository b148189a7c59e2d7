// Stand-in for an outside device client that knows the channels given to its constructor; the
// devices on the failing channels report an error while opening.
package device

class DeviceClient(private val channels: List<String>, private val failing: List<String> = emptyList()) {
    // An open connection for a known channel, none for another.
    fun open(channel: String, config: ChannelConfig, onClosed: () -> Unit): OpenResult {
        val index = channels.indexOf(channel)
        return OpenResult(if (index < 0) null else Link(index, channel in failing))
    }
}

// Result of an open: the connection, or null when the channel could not be opened.
class OpenResult(val connection: Link?)

// An open connection: states reports Opening and then Opened with its handle, or Closed when the
// device fails, and stays open as a device's state does.
class Link(handle: Int, fails: Boolean) {
    val states: kotlinx.coroutines.flow.Flow<Any> = kotlinx.coroutines.flow.flow {
        emit(Opening)
        emit(if (fails) Closed else Opened(handle))
        kotlinx.coroutines.awaitCancellation()
    }
}

// The state before the device has opened or failed.
object Opening

// The device closed after an error.
object Closed

// The opened state, with the device handle.
class Opened(val handle: Any)

// Outcome of opening a channel: handle and connection, or both null.
data class OpenOutcome(val handle: Any?, val connection: Any?)

// Channel configuration.
class ChannelConfig

// Stand-in for an outside device client that knows the channels given to its constructor.
package y

class g1_2(private val channels: List<String>) {
    // An open connection for a known channel, none for another.
    fun b(channel: String, config: Y_2, onClosed: () -> Unit): K0_2 {
        val index = channels.indexOf(channel)
        return K0_2(if (index < 0) null else Link(index))
    }
}

// Result of an open: a, the connection, or null when the channel could not be opened.
class K0_2(val a: Link?)

// An open connection: u reports its opening state and then o0_2 with its handle.
class Link(handle: Int) {
    val u: kotlinx.coroutines.flow.Flow<Any> = kotlinx.coroutines.flow.flowOf("opening", o0_2(handle))
}

// The opened state, a being the device handle.
class o0_2(val a: Any)

// Outcome of opening a channel: handle and connection, or both null.
data class w_2(val a: Any?, val b: Any?)

// Channel configuration.
class Y_2

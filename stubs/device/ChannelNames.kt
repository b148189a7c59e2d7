// Stand-in for an outside helper that names channels for the log.
package device

object ChannelNames {
    fun describe(channel: String): String = "channel '$channel'"
}

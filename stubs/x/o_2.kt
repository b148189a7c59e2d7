// Stand-in for an outside helper that names channels for the log.
package x

object o_2 {
    fun b(channel: String): String = "channel '$channel'"
}

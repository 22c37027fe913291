package dev.decimated.client.net

/** One console line from the server. */
class ServerLogLine(
    val id: Long = 0,
    val time: String = "",
    val level: String = "",
    val source: String = "",
    val text: String = "",
)

/*
 * Reads websocket frames in a loop, passing each text frame's content and the challenge to
 * LinkServer.handle and ignoring other frames, until link.uuid is set; it then returns true.
 */
package dev.decimated.server.web

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope

// Handles incoming text frames until the link has been verified.
internal class LinkVerification(
    private val link: LinkServer.Link,
    private val ws: DefaultWebSocketServerSession,
    private val challenge: String,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        while (link.uuid == null) {
            // receive suspends until a frame arrives, and the loop has no timeout of its own.
            val frame = ws.incoming.receive()
            if (frame is Frame.Text) LinkServer.handle(link, frame.readText(), challenge)
        }
        return true
    }
}

package dev.decimated.server.web

import io.ktor.server.websocket.DefaultWebSocketServerSession

/** Hands the WebSocket session over to [LinkServer.session]. */
internal class LinkSocketHandler : suspend (DefaultWebSocketServerSession) -> Unit {

    override suspend fun invoke(session: DefaultWebSocketServerSession) {
        // The whole session runs inside this call; when it returns, Ktor closes the socket.
        LinkServer.session(session)
    }
}

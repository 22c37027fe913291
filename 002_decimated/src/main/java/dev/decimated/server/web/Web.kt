/*
 * Starts the link server, the log reader on the game directory and the WebServer in that order;
 * stop shuts the WebServer down first, then the link server and log reader.
 */
package dev.decimated.server.web

import dev.decimated.server.ServerConfig
import net.neoforged.fml.loading.FMLPaths

object Web {
    private var server: WebServer? = null

    fun start(config: ServerConfig) {
        LinkServer.start()
        val gameDir = FMLPaths.GAMEDIR.get()
        ServerLog.start(gameDir)
        val web = WebServer(config)
        web.start()
        server = web
    }

    fun stop() {
        server?.stop()
        server = null
        LinkServer.stop()
        ServerLog.stop()
    }
}

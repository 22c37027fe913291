/*
 * Runs an embedded Ktor server on Netty at the configured host and port. It serves JSON on the
 * site's GET routes and a websocket at /ws. start() launches it without blocking, and stop() shuts
 * it down and clears the engine. Every reply goes through json, which serializes with one shared
 * Gson.
 */
package dev.decimated.server.web

import com.google.gson.Gson
import dev.decimated.server.ServerConfig
import dev.decimated.server.core.Log
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.future.await

/**
 * This region's web API: the site's JSON (status, guide, credits, mods, player cards) and the
 * `/ws` websocket the players' mods link through ([LinkServer]).
 */
class WebServer(private val config: ServerConfig) {

    internal val site = Site(config)

    internal val log = Log("Web")

    private val gson = Gson()

    /**
     * Null until start() runs and again after stop(), so stop() on a server that never started
     * does nothing.
     */
    private var engine: ApplicationEngine? = null

    /** Answers with [body] as JSON. */
    internal suspend fun ApplicationCall.json(body: Any?, status: HttpStatusCode = HttpStatusCode.OK) {
        respondText(gson.toJson(body), ContentType.Application.Json, status)
    }

    fun start() {
        engine = embeddedServer(Netty, port = config.webPort, host = config.webHost) {
            install(WebSockets)
            // The status, guide and credits routes await futures from Site, so the call suspends
            // until the data is ready.
            routing {
                get("/api/ping") { call.json(mapOf("ok" to true)) }
                get("/api/status") { call.json(site.homeData().await()) }
                get("/api/guide") { call.json(site.guideData().await()) }
                get("/api/credits") { call.json(site.creditsData().await()) }
                get("/api/mods") { call.json(site.mods()) }
                get("/api/player/{uuid}", PlayerApiHandler(this@WebServer))
                webSocket("/ws", handler = LinkSocketHandler())
            }
        }.start(wait = false)
        log.info("Web API listening on ${config.webHost}:${config.webPort}")
    }

    fun stop() {
        // Gives requests in progress one second to finish, and forces the shutdown after five.
        engine?.stop(1000, 5000)
        engine = null
    }
}

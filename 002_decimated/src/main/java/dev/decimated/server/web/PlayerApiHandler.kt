package dev.decimated.server.web

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.future.await

/**
 * Player API handler: answers with the [Site.playerCard] for the `uuid`
 * parameter, 404 "unknown" when there is no card, and 500 "unavailable" when
 * the lookup fails.
 */
internal class PlayerApiHandler(
    private val server: WebServer,
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {

    override suspend fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // with(server) brings its site, its log and its json() extension into scope.
        with(server) {
            try {
                val call = pipeline.context
                // A missing parameter becomes "" and is looked up like any other id.
                val uuid = call.parameters["uuid"].orEmpty()
                val card = site.playerCard(uuid).await()
                if (card == null) {
                    call.json(mapOf("error" to "unknown"), HttpStatusCode.NotFound)
                } else {
                    call.json(card)
                }
            } catch (e: Exception) {
                // This also catches a future that failed inside await(); the client gets a 500,
                // never the exception.
                log.error("Player API failed", e)
                pipeline.context.json(mapOf("error" to "unavailable"), HttpStatusCode.InternalServerError)
            }
        }
    }
}

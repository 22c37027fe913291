package dev.decimated.server.game

import com.google.gson.JsonObject
import dev.decimated.Decimated
import dev.decimated.server.core.Text
import dev.decimated.server.web.LinkServer
import net.minecraft.server.level.ServerPlayer

/**
 * In-game server → client delivery. This is the shared sender the gameplay code calls.
 *
 * Each call frames a small JSON payload under a channel name and sends it through [LinkServer].
 * The field names are the wire-format contract with the client.
 */
object Notices {

    /**
     * A notice for [player]: a short one-liner. Styled (&-codes).
     */
    fun notice(player: ServerPlayer, text: String) {
        LinkServer.send(player.uuidString, "notice", JsonObject().apply {
            addProperty("text", text)
        })
    }

    /**
     * A big headline for [player]. [title] is the large line; [subtitle] the smaller one beneath
     * (optional). Styled (&-codes). [stayTicks] is how long it stays, converted to ms here.
     */
    fun headline(player: ServerPlayer, title: String, subtitle: String = "", stayTicks: Int = 60) {
        LinkServer.send(player.uuidString, "headline", JsonObject().apply {
            addProperty("title", title)
            // Always sent, as an empty string when no subtitle is given, so the field is present
            // every time.
            addProperty("subtitle", subtitle)
            // A tick is 50 ms at 20 ticks per second, so the default 60 ticks becomes 3000 ms.
            addProperty("stayMs", stayTicks * 50)
        })
    }

    /**
     * A server-wide announcement: logged to the server console as plain text and sent on the
     * "announce" channel with no specific target.
     */
    fun announce(text: String) {
        // The console gets the text with codes stripped, while the payload keeps the raw &-codes.
        Decimated.LOG.info(Text.plain(text))
        // A null target sends to no one player in particular.
        LinkServer.send(null, "announce", JsonObject().apply { addProperty("text", text) })
    }
}

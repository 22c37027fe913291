/*
 * Every ten minutes, once start is called, announces one fixed tip about the home commands.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time

/** Periodic tips shown to players. */
object Tips {
    fun start() {
        Tasks.repeat("Tips", Time.minutes(10)) {
            Notices.announce("&eTip: use &6/sethome&e and &6/home&e!")
        }
    }
}

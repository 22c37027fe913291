package dev.decimated.server.core

import dev.decimated.Decimated

// A named logger for one part of the game. Lines carry the name as a prefix; debug lines are
// printed only while debug logging is on (server.json "debug", or /dadmin debug).
class Log(val name: String) {

    fun info(message: String) = Decimated.LOG.info("[$name] $message")

    fun warn(message: String) = Decimated.LOG.warn("[$name] $message")

    fun error(message: String, t: Throwable? = null) {
        if (t == null) Decimated.LOG.error("[$name] $message") else Decimated.LOG.error("[$name] $message", t)
    }

    fun debug(message: String) {
        // Debug lines go out at info level, so they show without changing the logger's level.
        if (debug) Decimated.LOG.info("[$name] $message")
    }

    companion object {
        /**
         * Volatile because a command can flip it while other threads log.
         */
        @Volatile
        var debug: Boolean = false
    }
}

/*
 * Captures log4j events into a bounded in-memory list for the debug panel. install attaches one
 * appender to the root logger at INFO level. append formats each event, splits it into display
 * lines and stores them. The companion's readers serve slices or the whole text. The appender and
 * the @Synchronized companion functions all lock the Companion object, so logging threads and the
 * panel never see the deque mid-change.
 */
package dev.decimated.client

import dev.decimated.Decimated
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max

/** The most recent log lines, kept so the debug panel can show them. */
class LogBuffer private constructor() :
    AbstractAppender("DecimatedLogBuffer", null, null, true, Property.EMPTY_ARRAY) {

    /**
     * Only the first line of an event carries time and source; continuation lines leave them
     * empty, and text relies on this to print the header once.
     */
    data class Line(
        val id: Long,
        val time: String,
        val level: String,
        val source: String,
        val text: String
    )

    override fun append(event: LogEvent) {
        val time = TIME.format(Instant.ofEpochMilli(event.timeMillis))
        val message = StringBuilder(event.message?.formattedMessage ?: "")
        event.thrown?.let { error ->
            message.append('\n').append(error)
            error.stackTrace
                .take(STACK_LINES)
                .forEach { message.append("\n    at ").append(it) }
            // For example, a trace of 20 frames shows 8 "at" lines followed by "... 12 more".
            if (error.stackTrace.size > STACK_LINES)
                message.append("\n    ... ").append(error.stackTrace.size - STACK_LINES).append(" more")
        }
        synchronized(Companion) {
            var first = true
            for (text in message.split(Regex("\r?\n"))) {
                lines.addLast(
                    Line(
                        id = nextId++,
                        time = if (first) time else "",
                        level = event.level.name(),
                        source = if (first) shortName(event.loggerName) else "",
                        text = text
                    )
                )
                first = false
                // The cap is checked after each line, so an event longer than 1000 lines keeps
                // only its last 1000, and older events go first.
                if (lines.size > MAX)
                    lines.removeFirst()
            }
        }
    }

    companion object {
        private const val MAX = 1000
        private const val STACK_LINES = 8
        private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
        private val lines = ArrayDeque<Line>()
        /**
         * Keeps counting after old lines are dropped, so each id stays unique for the whole
         * session.
         */
        private var nextId = 0L

        private fun shortName(logger: String?) =
            logger?.substringAfterLast('.') ?: ""
        private var installed = false

        /** Adds the buffer to the root logger, once. */
        @Synchronized
        fun install() {
            if (installed)
                return
            try {
                val context = LogManager.getContext(false) as LoggerContext
                val buffer = LogBuffer()
                buffer.start()
                context.configuration.rootLogger.addAppender(buffer, Level.INFO, null)
                context.updateLoggers()
                // The flag is set only on success, so a failed install can be tried again.
                installed = true
            } catch (e: Throwable) {
                // Never fail the client start over a log window.
                Decimated.LOG.warn("[Decimated] Couldn't capture the log for the debug panel: {}", e.toString())
            }
        }

        /** Up to `count` lines ending `skip` from the newest. */
        @Synchronized
        fun lines(count: Int, skip: Int): List<Line> {
            val end = max(0, lines.size - skip.coerceAtLeast(0))
            val start = max(0, end - count.coerceAtLeast(0))
            return lines.subList(start, end).toList()
        }

        @Synchronized
        fun size() = lines.size

        @Synchronized
        fun text(): String {
            val out = StringBuilder()
            for (line in lines) {
                if (line.time.isNotEmpty())
                    out.append('[').append(line.time).append("] [").append(line.level)
                        .append("] [").append(line.source).append("] ")
                out.append(line.text).append('\n')
            }
            return out.toString()
        }
    }
}

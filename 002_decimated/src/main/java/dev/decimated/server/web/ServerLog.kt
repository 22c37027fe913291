/*
 * Follows logs/latest.log under the game directory, keeping the newest 1000 parsed lines for
 * linesJson and sending each batch of new lines to LinkServer.logAppended as JSON. start records
 * the path, reads up to the last 128 KiB as backlog, then polls readNew once a second on a daemon
 * thread until stop shuts it down. readNew carries a byte offset and any unterminated tail between
 * calls, and both it and linesJson lock the object while touching the buffer.
 */
package dev.decimated.server.web

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object ServerLog {
    private const val MAX = 1000
    private const val BACKLOG_BYTES = 128L * 1024

    /**
     * Parses "[hh:mm:ss] [a/LEVEL] [b]: text" with the third bracket optional; e.g. "[12:00:01]
     * [Server thread/INFO] [minecraft/MinecraftServer]: Done" gives time 12:00:01, level INFO,
     * source minecraft/MinecraftServer and text Done.
     */
    private val LINE = Regex("^\\[(\\d\\d:\\d\\d:\\d\\d)] \\[([^]]*?)/([A-Z]+)](?: \\[([^]]+)])?: ?(.*)$")
    private val SECRETS = Regex("\\b(mongodb(?:\\+srv)?|postgres(?:ql)?|jdbc:postgresql|mysql|redis)://\\S+", RegexOption.IGNORE_CASE)
    private val ANSI = Regex("\u001B\\[[0-9;]*m")

    private class Line(val id: Long, val time: String, val level: String, val source: String, val text: String)

    private val lines = ArrayDeque<Line>()
    private var nextId = 0L
    private var level = "INFO"
    private var offset = 0L
    private var partial = ""
    private var file: Path? = null
    private var timer: ScheduledExecutorService? = null

    private fun parse(raw: String): Line {
        val text = SECRETS.replace(ANSI.replace(raw, ""), "$1://[hidden]")
        // Lines that don't match carry over the level of the last matching line, with empty time
        // and source and the whole cleaned text kept.
        val match = LINE.find(text) ?: return Line(nextId++, "", level, "", text)
        level = match.groupValues[3]
        return Line(nextId++, match.groupValues[1], level, match.groupValues[4].ifEmpty { match.groupValues[2] }, match.groupValues[5])
    }

    private fun json(list: List<Line>): JsonArray {
        val array = JsonArray()
        for (line in list) {
            val obj = JsonObject()
            obj.addProperty("id", line.id)
            obj.addProperty("time", line.time)
            obj.addProperty("level", line.level)
            obj.addProperty("source", line.source)
            obj.addProperty("text", line.text)
            array.add(obj)
        }
        return array
    }

    @Synchronized
    fun linesJson() = json(lines.toList())

    @Synchronized
    private fun readNew(): List<Line> {
        val path = file ?: return emptyList()
        if (!Files.exists(path)) return emptyList()
        val size = Files.size(path)
        // A file shorter than the stored offset was truncated or replaced, so reading restarts at
        // byte 0 and the held partial line is dropped.
        if (size < offset) {
            offset = 0
            partial = ""
        }
        if (size == offset) return emptyList()
        val bytes = ByteArray((size - offset).toInt())
        RandomAccessFile(path.toFile(), "r").use {
            it.seek(offset)
            it.readFully(bytes)
        }
        offset = size
        val data = partial + String(bytes, Charsets.UTF_8)
        val last = data.lastIndexOf('\n')
        if (last < 0) {
            partial = data
            return emptyList()
        }
        // Text after the last newline is an unfinished line, held in partial and prefixed to the
        // next read; a read with no newline at all adds nothing yet.
        partial = data.substring(last + 1)
        val added = data.substring(0, last).split('\n').map { it.trimEnd('\r') }.filter { it.isNotEmpty() }.map(::parse)
        lines.addAll(added)
        while (lines.size > MAX) lines.removeFirst()
        return added
    }

    fun start(gameDir: Path) {
        val path = gameDir.resolve("logs").resolve("latest.log")
        file = path
        if (Files.exists(path)) {
            // E.g. a 300 KiB log puts the offset at 172 KiB, so only the last 128 KiB become
            // backlog.
            offset = maxOf(0L, Files.size(path) - BACKLOG_BYTES)
            val skipFirst = offset > 0
            readNew()
            // Reading started mid-file, so the first line may be cut off.
            if (skipFirst) synchronized(this) { lines.removeFirstOrNull() }
        }
        val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "Decimated log reader").apply { isDaemon = true } }
        executor.scheduleWithFixedDelay({
            try {
                val added = readNew()
                if (added.isNotEmpty()) LinkServer.logAppended(json(added))
            } catch (_: Exception) {
            }
        }, 1L, 1L, TimeUnit.SECONDS)
        timer = executor
    }

    fun stop() {
        timer?.shutdownNow()
        timer = null
    }
}

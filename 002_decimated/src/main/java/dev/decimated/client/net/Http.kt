package dev.decimated.client.net

import dev.decimated.client.Client
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat

/**
 * Shared HTTP plumbing for published data and downloads.
 *
 * Fetches and downloads carry `Cache-Control: no-cache` plus a `?t=<millis>` cache-buster so
 * that stale cached copies are not served.
 */
object Http {
    val client: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

    /**
     * Fetch a full URL (cache-busted) to a byte array. Returns `null` on 404 — published files are
     * checked for presence.
     */
    fun get(url: String, timeoutSeconds: Long = 30): ByteArray? {
        val u = withBust(url)
        val resp = client.send(
            HttpRequest.newBuilder(u)
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("Cache-Control", "no-cache")
                .header("User-Agent", "Decimated mod")
                .build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )
        // A 404 means the file is absent and returns null; any other non-200 status throws.
        if (resp.statusCode() == 404) return null
        if (resp.statusCode() != 200) throw IOException("HTTP ${resp.statusCode()} for ${u.path}")
        return resp.body()
    }

    /**
     * Estimate the server's round-trip time in milliseconds. Times only the request/response
     * round-trip and takes the best of three samples so a single momentary spike doesn't skew the
     * result. Returns `null` if the HTTP fetch fails.
     */
    fun pingMs(api: String): Long? = try {
        val req = HttpRequest.newBuilder(URI.create(api.trimEnd('/') + "/api/ping"))
            .timeout(Duration.ofSeconds(5))
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "Decimated mod")
            .build()
        // One reused HttpClient keeps its warm connection: a first, discarded request pays the
        // connection setup, then the best of three further samples is taken.
        // Throws (→ null) if the server doesn't answer the fetch at all.
        timed(req)
        (1..3).minOf { timed(req) }
    } catch (_: Exception) {
        null
    }

    /** Time one round-trip in ms, counting only a sane response (5xx = not a usable ping). */
    private fun timed(req: HttpRequest): Long {
        val start = System.nanoTime()
        val code = client.send(req, HttpResponse.BodyHandlers.discarding()).statusCode()
        // A 4xx still proves the server answered, so it counts as a sample. A 5xx throws, which
        // makes the whole pingMs call return null.
        if (code >= 500) throw IOException("HTTP $code")
        // Integer division truncates, so 1_999_999 ns reports as 1 ms.
        return (System.nanoTime() - start) / 1_000_000
    }

    /** Fetch a published data file by name. */
    fun published(file: String, timeoutSeconds: Long = 30): ByteArray? = get(Client.BASE_URL + file, timeoutSeconds)

    /**
     * Stream a URL (cache-busted) to a byte array, reporting `progress(read, total)` along the
     * way. [expected] is used when the server omits Content-Length. Returns `null` on 404.
     */
    fun download(url: String, expected: Long, progress: (Long, Long) -> Unit): ByteArray? {
        val u = withBust(url)
        val resp = client.send(
            HttpRequest.newBuilder(u).timeout(Duration.ofSeconds(120)).header("Cache-Control", "no-cache").build(),
            HttpResponse.BodyHandlers.ofInputStream(),
        )
        if (resp.statusCode() == 404) return null
        if (resp.statusCode() != 200) throw IOException("HTTP ${resp.statusCode()} for ${u.path}")
        val len = resp.headers().firstValueAsLong("Content-Length").orElse(expected)
        // A Content-Length of zero or below is not trusted, so the caller's estimate is used
        // instead. A header of 0 with expected 5_000_000 gives a total of 5_000_000.
        val total = if (len > 0) len else expected
        var read = 0L
        // This first call reports the total before any bytes arrive, so an empty body still yields
        // one progress call.
        progress(0L, total)
        resp.body().use { body ->
            val out = ByteArrayOutputStream(maxOf(1024L, total).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = body.read(buf)
                if (n == -1) break
                out.write(buf, 0, n)
                read += n
                progress(read, total)
            }
            return out.toByteArray()
        }
    }

    /**
     * This gives lowercase hex, 64 characters long.
     */
    fun sha256(data: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data))

    /**
     * This gives lowercase hex, 40 characters long.
     */
    fun sha1(data: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data))

    /** Cache-buster: append `?t=<now>` (or `&t=` if the URL already contains a `?`). */
    private fun withBust(url: String): URI =
        URI.create(url + (if ('?' in url) "&" else "?") + "t=" + System.currentTimeMillis())
}

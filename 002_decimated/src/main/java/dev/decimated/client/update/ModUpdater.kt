package dev.decimated.client.update

import com.google.gson.JsonParser
import dev.decimated.Decimated
import dev.decimated.client.net.Http
import dev.decimated.client.net.Signing
import net.neoforged.fml.ModList
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.text.Charsets

/**
 * Keeps the mod itself up to date. The running jar can't be replaced in place,
 * so the new jar is staged and moved over it when Minecraft exits.
 *
 * A downloaded jar must match the manifest's SHA-256 and its published
 * signature before it is staged.
 */
object ModUpdater {
    private const val MANIFEST = "decimated.json"
    private const val JAR = "decimated.jar"

    /**
     * Volatile so that updatePending sees a value written on another thread.
     */
    @Volatile
    private var pendingSha: String? = null
    private var runningSha: String? = null
    private var hookInstalled = false

    /** Non-null when the last check failed. */
    @Volatile
    var failure: String? = null
        private set
    val updatePending get() = pendingSha != null

    /** The jar currently backing the mod, when it runs from one on disk. */
    private fun ownJar(): Path? = runCatching {
        ModList.get().getModFileById("decimated")?.file?.filePath
            ?.takeIf { it.isRegularFile() && it.toString().lowercase().endsWith(".jar") }
    }.getOrNull()

    /**
     * Downloads a newer, verified jar into the staging dir and schedules it to
     * be installed on exit. Returns true when an update was staged; throws when
     * the download is bad or can't be saved.
     */
    fun check(dir: Path): Boolean {
        val jar = ownJar() ?: return false
        // The running jar is hashed once and cached, and cleanUp refreshes the cached hash.
        val running = runningSha ?: Http.sha256(jar.readBytes()).also { runningSha = it }

        // A missing manifest counts as no update and leaves failure unchanged.
        val manifestBytes = Http.published(MANIFEST) ?: return false
        val manifest = JsonParser.parseString(manifestBytes.toString(Charsets.UTF_8)).asJsonObject
        val remote = manifest["sha256"].asString
        // Hex hashes are compared ignoring case, so upper- and lower-case digests match.
        if (remote.equals(running, true)) {
            failure = null
            return false
        }
        // This update is already staged and waiting for exit, so it isn't downloaded again.
        if (remote.equals(pendingSha, true)) return false

        try {
            val bytes = Http.published(JAR, 60)
            val signature = Http.published("$JAR.sig")
            // Plain IOExceptions from here propagate without touching failure. Only signature and
            // staging errors are recorded.
            if (bytes == null || signature == null) throw IOException("The published mod is incomplete")
            if (!Http.sha256(bytes).equals(remote, true))
                throw IOException("The mod doesn't match its manifest (mid-upload?); try later")
            if (!Signing.verify(bytes, signature.toString(Charsets.UTF_8)))
                throw SecurityException("The mod update's signature is invalid. It was NOT installed.")

            val staged = dir.resolve("pending").resolve(JAR)
            try {
                staged.parent.createDirectories()
                // The temp file sits in the staging dir so that ATOMIC_MOVE stays on one file
                // store, and a half-written jar never appears at the staged path.
                val tmp = Files.createTempFile(staged.parent, "decimated", ".tmp")
                tmp.writeBytes(bytes)
                Files.move(
                    tmp,
                    staged,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (e: IOException) {
                throw StagingException(e)
            }
            // Set only once the jar is fully staged.
            pendingSha = remote
            installOnExit(staged, jar)
            Decimated.LOG.info(
                "[Decimated] Downloaded mod update {}; it's installed when Minecraft closes",
                manifest["version"]?.asString ?: remote.take(8)
            )
            failure = null
            return true
        } catch (e: SecurityException) {
            failure = e.message
            throw e
        } catch (e: StagingException) {
            failure = e.message
            throw e
        }
    }

    /** A local I/O failure while saving the update, as opposed to a bad download. */
    private class StagingException(cause: Throwable) : IOException("The update couldn't be saved: ${cause.message}", cause)

    /**
     * Schedules the swap in a JVM shutdown hook. On Windows a hidden PowerShell
     * retries the move once a second for up to two minutes, until the jar is
     * no longer locked.
     */
    @Synchronized
    private fun installOnExit(staged: Path, jar: Path) {
        /**
         * There is only one hook per JVM. It moves whatever is at the staged path at exit, so a
         * newer jar staged to the same path is the one installed.
         */
        if (hookInstalled) return
        hookInstalled = true
        Runtime.getRuntime().addShutdownHook(
            Thread({
                try {
                    if (!staged.exists()) return@Thread
                    if (isWindows()) {
                        // 120 tries one second apart give the two-minute limit. The script runs in
                        // its own process, so it keeps retrying after this JVM has exited.
                        val script =
                            "\$src=${psQuote(staged)};\$dst=${psQuote(jar)};" +
                                "for(\$i=0;\$i -lt 120;\$i++){try{Move-Item -LiteralPath \$src -Destination \$dst -Force -ErrorAction Stop;break}catch{Start-Sleep -Seconds 1}}"
                        hiddenPowerShell(script)
                    } else {
                        Files.move(staged, jar, StandardCopyOption.REPLACE_EXISTING)
                    }
                } catch (e: Exception) {
                    System.err.println("[Decimated] Couldn't install the mod update: $e")
                }
            }, "Decimated mod installer")
        )
    }

    /**
     * A staged jar still on disk after a launch: deleted when it is the running
     * jar, otherwise reported through [failure] and scheduled again.
     */
    fun cleanUp(dir: Path) {
        try {
            val staged = dir.resolve("pending").resolve(JAR)
            val jar = ownJar()
            if (!staged.exists() || jar == null) return
            val stagedSha = Http.sha256(staged.readBytes())
            // Re-hashed from disk because the jar may have been replaced when Minecraft last
            // closed.
            runningSha = Http.sha256(jar.readBytes())
            // A match means the last install worked, so the staged copy is just left over.
            if (stagedSha.equals(runningSha, true)) {
                Files.deleteIfExists(staged)
                return
            }
            // Otherwise the swap didn't happen, so it is retried when this session exits.
            pendingSha = stagedSha
            failure = "The last update couldn't be installed automatically"
            installOnExit(staged, jar)
        } catch (e: Exception) {
            Decimated.LOG.warn("[Decimated] Couldn't check for a staged mod update: {}", e.toString())
        }
    }
}

/**
 * A missing os.name reads as empty, which counts as not Windows.
 */
fun isWindows(): Boolean = System.getProperty("os.name", "").lowercase().contains("win")

/** A PowerShell single-quoted literal of the absolute path. */
fun psQuote(path: Path): String = "'" + path.toAbsolutePath().toString().replace("'", "''") + "'"

/**
 * The process is started and not waited on, and its output is discarded.
 */
fun hiddenPowerShell(script: String) {
    ProcessBuilder(
        "powershell.exe",
        "-NoProfile",
        "-NonInteractive",
        "-WindowStyle",
        "Hidden",
        "-Command",
        script
    )
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
}

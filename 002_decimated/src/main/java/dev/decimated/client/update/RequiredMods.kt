package dev.decimated.client.update

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.decimated.Decimated
import dev.decimated.client.Client
import dev.decimated.client.net.Http
import dev.decimated.client.net.Signing
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.LinkedHashSet
import java.util.zip.ZipFile
import net.neoforged.fml.ModList
import net.neoforged.fml.loading.FMLPaths

/**
 * Makes sure the mods the server requires are present in this instance.
 *
 * How it works:
 *  - The server publishes `mods.json`: a signed list of the jars the pack runs with. Each entry
 *    has a SHA-256, so a copy someone swapped out is treated exactly like one that's missing.
 *  - For every required mod nothing on the client provides in the exact version, this downloads
 *    the server's copy into this instance's `mods/` and verifies it before keeping it. Files go
 *    to a temp file first and are only moved into place once their hash checks out.
 *  - Other jars in `mods/` declaring the same mod-id are queued for deletion once the game
 *    closes, so only the server's version is left.
 *
 * Installed mods are not loaded while the current game is running; they take effect after a
 * restart.
 */
object RequiredMods {

    /** Display names installed this session. */
    private val installed = LinkedHashSet<String>()

    /** Mods that couldn't be installed this session. */
    private val failed = LinkedHashSet<String>()

    /** Old jars queued for deletion once the game closes. See [removeLater]. */
    private val removeOnExit = mutableListOf<Path>()
    private var hookInstalled = false

    @Synchronized fun installed(): List<String> = installed.toList()
    @Synchronized fun failed(): List<String> = failed.toList()

    /** The jar NeoForge actually loaded this modid from, or null if nothing provides it. */
    private fun loadedJar(modId: String): Path? = try {
        // Mods not backed by a regular jar file, or a ModList that throws, count as not provided.
        ModList.get().getModFileById(modId)?.file?.filePath?.takeIf { Files.isRegularFile(it) }
    } catch (e: Exception) {
        null
    }

    /**
     * modid -> every jar in this instance's `mods/` that declares that modid (read from the jar's
     * first `[[mods]]` entry).
     */
    private fun jarsInMods(modsDir: Path): Map<String, List<Path>> =
        try {
            Files.list(modsDir).use { listing ->
                listing.filter { Files.isRegularFile(it) && it.fileName.toString().lowercase().endsWith(".jar") }.toList()
            }.mapNotNull { jar ->
                try {
                    ZipFile(jar.toFile()).use { zip ->
                        val loader = zip.getEntry("META-INF/neoforge.mods.toml") ?: zip.getEntry("META-INF/mods.toml")
                            ?: return@mapNotNull null
                        val text = zip.getInputStream(loader).bufferedReader().readText()
                        // With no [[mods]] header, indexOf gives -1 and the whole file is
                        // searched.
                        val block = text.substring(text.indexOf("[[mods]]").coerceAtLeast(0))
                        // Only the first modId after the header counts; MULTILINE lets ^ match at
                        // each line start.
                        Regex("""^\s*modId\s*=\s*["']([^"']+)["']""", RegexOption.MULTILINE)
                            .find(block)?.groupValues?.get(1)?.let { it to jar }
                    }
                } catch (_: Exception) {
                    null
                }
            }.groupBy({ it.first }, { it.second })
        } catch (_: Exception) {
            emptyMap()
        }

    /**
     * Compares the server's manifest against this instance and installs whatever's missing.
     * Returns true if at least one mod was installed.
     */
    fun check(): Boolean {
        // A missing manifest or signature returns quietly, but a bad signature throws out of
        // check() before any mod is touched.
        val json = Http.published("mods.json") ?: return false   // no manifest published: nothing to do
        val sig = Http.published("mods.json.sig") ?: return false
        if (!Signing.verify(json, String(sig, Charsets.UTF_8)))
            throw SecurityException("The server's mod list has an invalid signature; nothing was installed")

        val modsDir = FMLPaths.MODSDIR.get()
        val onDisk = jarsInMods(modsDir)
        var any = false

        for (el in JsonParser.parseString(String(json, Charsets.UTF_8)).asJsonObject.getAsJsonArray("mods")) {
            val m = el.asJsonObject
            val modId = m["modId"].asString
            val name = m["name"]?.asString ?: modId
            val sha = m["sha256"].asString
            // Decimated itself is not handled here.
            if (modId == "decimated" || modId == "decimatedclient") continue
            // Installed jars only load after a restart, so a second check this session would
            // otherwise redo them.
            if (synchronized(this) { name in installed }) continue

            // Already provided by something NeoForge actually loaded: only accept it if it's the
            // exact jar this pack requires. Anything else gets replaced below like a missing file would.
            val loaded = loadedJar(modId)
            // A loaded jar with the right hash skips the mod entirely, even if other copies of it
            // sit in mods/.
            if (loaded != null && sha.equals(Http.sha256(Files.readAllBytes(loaded)), ignoreCase = true)) continue

            // Only the last path segment is kept, so "libs/foo-1.2" becomes "foo-1.2.jar" directly
            // inside mods/.
            var fileName = Path.of(m["file"].asString).fileName.toString()
            if (!fileName.lowercase().endsWith(".jar")) fileName += ".jar"
            val target = modsDir.resolve(fileName)
            try {
                // Jars in `mods/` that declare this modid. If the exact copy the server wants is
                // already there, don't download anything: just drop the other copies so they can't load.
                val diskCopies = onDisk[modId].orEmpty()
                // The target is checked after the scanned copies because a jar whose modId
                // couldn't be read is missing from onDisk.
                val exact = diskCopies.firstOrNull {
                    sha.equals(Http.sha256(Files.readAllBytes(it)), ignoreCase = true)
                } ?: target.takeIf {
                    Files.isRegularFile(it) && sha.equals(Http.sha256(Files.readAllBytes(it)), ignoreCase = true)
                }
                // Excludes the matching copy; with no match, the target is excluded too because
                // the download below overwrites it in place.
                val toRemove = diskCopies.filterNot { it == exact || (exact == null && it == target) }
                // Right copy present and no stray duplicates, so there is nothing to install or
                // remove.
                if (exact != null && toRemove.isEmpty()) continue

                if (exact == null) download(m, name, sha, target)
                toRemove.forEach(::removeLater)
                // A later successful attempt clears an earlier failure for the same mod.
                synchronized(this) { installed += name; failed -= name }
                any = true
                Decimated.LOG.info("[Decimated] Installed {} for the server; it loads after a restart", name)
            } catch (e: Exception) {
                synchronized(this) { failed += name }
                Decimated.LOG.warn("[Decimated] Couldn't install {}: {}", name, e.toString())
            }
        }
        return any
    }

    private fun download(m: JsonObject, name: String, sha: String, target: Path) {
        val raw = m["url"]?.takeIf { !it.isJsonNull }?.asString
            ?: throw IOException("$name has no download link")
        // A server-relative link like "/files/x.jar" becomes Client.SITE + "/files/x.jar".
        val url = if (raw.startsWith("/")) Client.SITE + raw else raw
        val uri = URI.create(url)
        // A malformed URL makes URI.create throw; the caller's per-mod catch records it as failed.
        if (!"https".equals(uri.scheme, ignoreCase = true)) throw IOException("Not an https link: $uri")
        val jar = Http.get(url, 120L)
            ?: throw IOException("$name is gone from ${uri.host}")
        if (!Http.sha256(jar).equals(sha, ignoreCase = true))
            throw SecurityException("$name's download doesn't match the server's copy")

        Files.createDirectories(target.parent)
        // The temp file sits in the target directory so the atomic move never crosses filesystems.
        val tmp = Files.createTempFile(target.parent, ".decimated-", ".tmp")
        try {
            Files.write(tmp, jar)
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move this finds nothing; after a failed write or move it removes
            // the partial file.
            Files.deleteIfExists(tmp)
        }
    }

    /**
     * Queues [jar] for deletion once the game closes. On Windows the running game holds the jar
     * open (locked), so the removal is handed to a hidden PowerShell that keeps retrying for a
     * while after the process exits.
     */
    @Synchronized
    internal fun removeLater(jar: Path) {
        if (jar !in removeOnExit) removeOnExit.add(jar)
        // Only one hook is ever registered; paths queued later are still seen because the hook
        // reads the list at shutdown.
        if (hookInstalled) return
        hookInstalled = true
        Runtime.getRuntime().addShutdownHook(Thread({
            val paths = synchronized(this) { removeOnExit.toList() }
            for (path in paths) {
                try {
                    if (isWindows()) {
                        hiddenPowerShell(
                            "\$f=${psQuote(path)};" +
                            "for(\$i=0;\$i -lt 120;\$i++){" +
                            "try{Remove-Item -LiteralPath \$f -Force -ErrorAction Stop;break}" +
                            "catch{if(-not(Test-Path -LiteralPath \$f)){break};Start-Sleep -Seconds 1}" +
                            "}")
                    } else {
                        Files.deleteIfExists(path)
                    }
                } catch (e: Exception) {
                    System.err.println("[Decimated] Couldn't remove the old ${path.fileName}: $e")
                }
            }
        }, "Decimated old mod remover"))
    }
}

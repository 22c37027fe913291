/*
 * Makes the native library for the Node engine available to Javet, downloading it only when the
 * versioned folder lacks it. ensure() asks platform() for a key in SHA256, builds the file name
 * with libFile(), and calls download() if that file is missing. download() fetches the jar, checks
 * its hash, and extracts the one matching entry. ensure() then installs a Javet listener that
 * points at the folder and sets ready, so later calls return at once.
 */
package dev.decimated.script

import com.caoccao.javet.enums.JSRuntimeType
import com.caoccao.javet.interop.loader.IJavetLibLoadingListener
import com.caoccao.javet.interop.loader.JavetLibLoader
import dev.decimated.Decimated.Companion.LOG
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import java.util.zip.ZipInputStream

/**
 * Makes the Node engine's native library available. The first start
 * downloads the one file for this OS and CPU from Maven Central and checks
 * it against a hash pinned in the mod before using it.
 */
object NativeLoader {

    /** Bumping this means downloading again — and knowing the new library's hash. */
    private const val VERSION = "6.0.3"

    /**
     * The keys are the only platforms accepted. Each hash covers the whole downloaded jar, not the
     * library extracted from it.
     */
    private val SHA256 = mapOf(
        "windows-x86_64" to "f6c7a2c5912a428bcc03dcc1216432477b8701a64bf1123efbf3d41b34066f39",
        "linux-x86_64" to "6d14ced3201248b4838bf339714370011368dcb4f9e88ce6451f8725dbb3fdf4",
        "macos-arm64" to "aaf96edc65b7cee7aa9ebc9a5333da4307e9c16e2f03fbdc48e793dc14faf332",
        "macos-x86_64" to "22671db1bbfa2a4d576d6289748cd1e0dc96882387b652f1897dbe3d56b84e38",
    )

    /**
     * This is set only after the listener is installed, so a failed download leaves it false and
     * the next call tries again.
     */
    @Volatile
    private var ready = false

    private fun platform(): String? {
        val os = System.getProperty("os.name", "").lowercase()
        val arch = System.getProperty("os.arch", "").lowercase()
        // The arm test must come first, because "aarch64" also contains "64". For example, "amd64"
        // gives x86_64, "aarch64" gives arm64, and "x86" gives null.
        val cpu = when {
            arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
            arch.contains("64") -> "x86_64"
            else -> return null
        }
        val name = when {
            os.contains("win") -> "windows"
            os.contains("mac") -> "macos"
            os.contains("linux") -> "linux"
            else -> return null
        }
        val platform = "$name-$cpu"
        // A valid pair with no pinned hash, such as "linux-arm64", also yields null.
        return platform.takeIf { it in SHA256 }
    }

    private fun libFile(platform: String): String {
        val suffix = when {
            platform.startsWith("windows") -> "dll"
            platform.startsWith("macos") -> "dylib"
            else -> "so"
        }
        // For example, "macos-arm64" becomes "libjavet-node-macos-arm64.v.", then VERSION, then
        // ".dylib".
        return "libjavet-node-$platform.v.$VERSION.$suffix"
    }

    /**
     * Downloads the engine if needed and points Javet at it. Returns whether
     * scripting can be used at all.
     */
    fun ensure(dir: Path): Boolean {
        if (ready) return true
        val platform = platform()
        if (platform == null) {
            LOG.error("[Decimated] Javet doesn't support this OS/CPU; scripts are off")
            return false
        }
        // Keeping one folder per VERSION means a version bump looks in a fresh folder and
        // downloads again.
        val folder = dir.resolve(VERSION)
        val lib = folder.resolve(libFile(platform))
        // An existing file is used as it is, and the hash is checked only on download. Any
        // exception thrown by download() propagates out of ensure().
        if (!Files.exists(lib)) download(platform, folder, lib)
        val libDir = folder.toFile()
        JavetLibLoader.setLibLoadingListener(object : IJavetLibLoadingListener {
            override fun getLibPath(jsRuntimeType: JSRuntimeType): File = libDir
            // Both flags are false, so Javet loads the library only from libDir.
            override fun isDeploy(jsRuntimeType: JSRuntimeType) = false
            override fun isLibInSystemPath(jsRuntimeType: JSRuntimeType) = false
        })
        ready = true
        return true
    }

    private fun download(platform: String, folder: Path, lib: Path) {
        val artifact = "javet-node-$platform"
        val url = "https://repo1.maven.org/maven2/com/caoccao/javet/$artifact/$VERSION/$artifact-$VERSION.jar"
        LOG.info("[Decimated] Downloading the script engine for {} (one time, about 30 MB)", platform)

        val http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
        val response = http.send(
            HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5)).build(),
            HttpResponse.BodyHandlers.ofByteArray()
        )
        // Redirects were already followed, so this is the status of the final response.
        if (response.statusCode() != 200) error("HTTP ${response.statusCode()} for $url")
        val jar = response.body()

        // HexFormat.of() prints lowercase hex, which matches the form of the pinned strings.
        val actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar))
        if (actual != SHA256[platform]) {
            // A mismatch is refused outright.
            error("The downloaded engine doesn't match its pinned hash ($actual); refusing it")
        }

        Files.createDirectories(folder)
        val wanted = lib.fileName.toString()
        ZipInputStream(ByteArrayInputStream(jar)).use { zip ->
            var entry = zip.nextEntry
            // Entries are matched by suffix, because a jar entry name may carry a directory
            // prefix.
            while (entry != null && !entry.name.endsWith(wanted)) entry = zip.nextEntry
            if (entry == null) error("$wanted wasn't in $url")
            // Written beside the target first and only then moved into place,
            // so an interrupted copy never leaves a half-written library behind.
            val temp = Files.createTempFile(folder, "lib", ".tmp")
            Files.copy(zip, temp, StandardCopyOption.REPLACE_EXISTING)
            Files.move(temp, lib, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        LOG.info("[Decimated] Script engine installed")
    }
}

/*
 * Adds remote cape textures to player skins. apply is the entry point: it looks up the lowercased
 * name in a shared concurrent map and, on the first miss, marks the name PENDING and starts fetch.
 * fetch downloads the image off-thread and passes good bytes to register on the game thread, which
 * uploads a texture and stores its id in the map. Any failure stores NONE instead. clear releases
 * the registered textures and empties the map, so later apply calls fetch again.
 */
package dev.decimated.client.gfx

import com.mojang.blaze3d.platform.NativeImage
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.client.resources.PlayerSkin
import net.minecraft.resources.ResourceLocation

/** Fetches player capes from the public OptiFine repo and caches them per name. */
object Capes {
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    /**
     * Maps a lowercased player name to a texture id or to one of the two markers. An entry exists
     * from the first apply call on, so each name gets a single fetch until clear.
     */
    private val capes = ConcurrentHashMap<String, ResourceLocation>()
    private val NONE = ResourceLocation.fromNamespaceAndPath("decimated", "cape/none")
    private val PENDING = ResourceLocation.fromNamespaceAndPath("decimated", "cape/pending")

    @Volatile
    var enabled = true

    @JvmStatic
    fun apply(name: String?, skin: PlayerSkin?): PlayerSkin? {
        if (!enabled || name.isNullOrEmpty() || skin == null) return skin
        val key = name.lowercase(Locale.ROOT)
        val cape = capes[key]
        if (cape == null) {
            // Storing PENDING before the request means later frames find a non-null entry and do
            // not start another download.
            capes[key] = PENDING
            fetch(name, key)
            return skin
        }
        if (cape == NONE || cape == PENDING) return skin
        // Copies the skin with only the cape slot replaced by the registered texture id.
        return PlayerSkin(skin.texture(), skin.textureUrl(), cape, skin.elytraTexture(), skin.model(), skin.secure())
    }

    private fun fetch(name: String, key: String) {
        // URLEncoder turns spaces into '+', so they are rewritten as %20 for use in a URL path.
        val encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")
        val request = HttpRequest.newBuilder(URI.create("http://s.optifine.net/capes/$encoded.png"))
            .timeout(Duration.ofSeconds(10))
            .header("User-Agent", "Decimated mod")
            .build()
        http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).whenComplete { response, error ->
            if (error != null || response.statusCode() != 200 || response.body().size < 8) {
                capes[key] = NONE
                return@whenComplete
            }
            val png = response.body()
            // Texture creation is posted to the client thread, while NONE above is written from
            // the HTTP callback thread, which is why the map is concurrent.
            Minecraft.getInstance().execute { register(key, png) }
        }
    }

    // The image is padded onto a canvas of at least 64x32, doubled until it fits.
    private fun register(key: String, png: ByteArray) {
        try {
            NativeImage.read(ByteArrayInputStream(png)).use { source ->
                var width = 64
                var height = 32
                // Both sides double together. Example: a 22x17 image stays 64x32, and a 100x40
                // image becomes 128x64.
                while (width < source.width || height < source.height) {
                    width *= 2
                    height *= 2
                }
                val padded = NativeImage(width, height, true)
                for (y in 0 until source.height)
                    for (x in 0 until source.width)
                        padded.setPixelRGBA(x, y, source.getPixelRGBA(x, y))
                // Characters outside a-z, 0-9 and underscore become underscores so the key forms a
                // valid resource path.
                val id = ResourceLocation.fromNamespaceAndPath(
                    "decimated", "cape/${key.replace(Regex("[^a-z0-9_]"), "_")}"
                )
                Minecraft.getInstance().textureManager.register(id, DynamicTexture(padded))
                capes[key] = id
            }
        } catch (e: Exception) {
            // A decode or registration error marks the name as having no cape, so it is not
            // retried until clear.
            capes[key] = NONE
        }
    }

    fun clear() {
        for (id in capes.values) {
            // The markers never had a texture registered, so only real ids are released.
            if (id != NONE && id != PENDING) Minecraft.getInstance().textureManager.release(id)
        }
        capes.clear()
    }
}

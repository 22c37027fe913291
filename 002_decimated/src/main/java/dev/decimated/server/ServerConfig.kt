/*
 * Loads the server settings from a JSON file in the config folder and writes the file back with
 * every missing key filled in, so it always lists all settings. load parses the file, or starts
 * from an empty object if there is none, and reads each section through helper extensions that
 * store defaults as they read. It takes a mongo uri from an older config when none is set, then
 * saves the JSON and builds the config.
 */
package dev.decimated.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.neoforged.fml.loading.FMLPaths
import java.nio.file.Files
import java.nio.file.Path

/**
 * Settings ready for use; scriptsFolder is already resolved against the game directory and
 * publicUrl has no trailing slash.
 */
data class ServerConfig(
    val database: DatabaseConfig,
    val scriptsFolder: Path,
    val scriptsEntry: String,
    val debug: Boolean,
    val webPort: Int,
    val joinAddress: String,
    val clearLag: ClearLagConfig,
    val mongoUri: String,
    val region: String = "",
    val publicUrl: String = "",
    val webHost: String = "0.0.0.0",
) {
    companion object {
        fun file(): Path = FMLPaths.CONFIGDIR.get().resolve("decimated").resolve("server.json")

        /** Reads the mongo uri from the old VortexScript config, or empty if it can't be read. */
        private fun oldMongoUri(): String = try {
            val old = FMLPaths.GAMEDIR.get().resolve("plugins/VortexScript/data/decimated/config.json")
            if (Files.exists(old))
                JsonParser.parseString(Files.readString(old)).asJsonObject
                    .getAsJsonObject("mongodb")?.get("uri")?.asString ?: ""
            else ""
        } catch (e: Exception) { "" }

        fun load(): ServerConfig {
            val file = file()
            // With no file, every key falls back to its default, and the first load creates a
            // complete file.
            val json = if (Files.exists(file))
                // A file that does not parse as a JSON object makes load throw.
                JsonParser.parseString(Files.readString(file)).asJsonObject
            else JsonObject()

            val db = json.obj("database")
            val database = DatabaseConfig(
                db.str("url", "jdbc:postgresql://127.0.0.1:5432/decimated"),
                db.str("user", "decimated"),
                db.str("password", ""),
                db.int("poolSize", 8),
            )
            val scripts = json.obj("scripts")
            val folder = scripts.str("folder", "decimated/scripts")
            val entry = scripts.str("entry", "index.js")
            val debug = json.bool("debug", false)
            val web = json.obj("webServer")
            val webPort = web.int("port", 25599)
            val webHost = web.str("host", "0.0.0.0")
            val joinAddress = web.str("joinAddress", "play.server.example")
            // The siteFolder key is no longer used and is dropped from the file.
            web.remove("siteFolder")
            // Region of this server, empty if unset.
            val region = web.str("region", "")
            // Public base URL, stored without a trailing slash.
            val publicUrl = web.str("publicUrl", "").trimEnd('/')
            val lag = json.obj("clearLag")
            // A missing warnSeconds list becomes [60, 10] and is stored in the file, so clearLag
            // warns at 60 and then 10 seconds.
            val warn = lag.getAsJsonArray("warnSeconds")
                ?: JsonArray().run { add(60); add(10); lag.add("warnSeconds", this); this }
            val clearLag = ClearLagConfig(
                lag.bool("enabled", true),
                lag.int("intervalMinutes", 10),
                warn.map { it.asInt },
                lag.bool("groundItems", true),
                lag.bool("stuckArrows", true),
                lag.int("maxZombiesPerChunk", 40),
            )
            val mongo = json.obj("mongodb")
            // The old uri is the default only when mongodb.uri is absent, and it is then saved to
            // the new file, so the copy happens once.
            val mongoUri = mongo.str("uri", oldMongoUri())

            // The write happens on every load, which keeps added defaults and drops the removed
            // siteFolder key.
            Files.createDirectories(file.parent)
            Files.writeString(file, gson.toJson(json))

            return ServerConfig(
                database, FMLPaths.GAMEDIR.get().resolve(folder), entry, debug, webPort, joinAddress,
                clearLag, mongoUri, region, publicUrl, webHost,
            )
        }

        /**
         * The new section is attached before any defaults are put into it, so those defaults are
         * saved too.
         */
        private fun JsonObject.obj(key: String): JsonObject =
            getAsJsonObject(key) ?: JsonObject().also { add(key, it) }

        /**
         * Each default that is used is also written into the object.
         */
        private fun JsonObject.str(key: String, def: String): String =
            if (has(key) && get(key).asString != null) get(key).asString else def.also { addProperty(key, it) }

        private fun JsonObject.int(key: String, def: Int): Int =
            if (has(key)) get(key).asInt else def.also { addProperty(key, it) }

        private fun JsonObject.bool(key: String, def: Boolean): Boolean =
            if (has(key)) get(key).asBoolean else def.also { addProperty(key, it) }

        /**
         * Pretty printing keeps the saved file readable for hand edits.
         */
        private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    }
}

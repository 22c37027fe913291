package dev.decimated.server.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.RegistryOps
import net.minecraft.world.Container
import net.minecraft.world.item.ItemStack

// Item stacks as JSON for the database: one stack as a JSON string, and a container's contents as
// `[{"slot": n, "json": "<stack>"}]` (the shape the MongoDB import writes).
object Items {

    data class Stored(val slot: Int, val json: String)

    /**
     * Registry-aware ops, so entries from registries encode by id. This needs the running server.
     */
    private fun ops() = RegistryOps.create(JsonOps.INSTANCE, Server.mc.registryAccess())

    fun toJson(stack: ItemStack): String =
        ItemStack.OPTIONAL_CODEC.encodeStart(ops(), stack).result().map { it.toString() }.orElse("{}")

    // An empty stack when the text isn't a stack this server knows.
    fun fromJson(json: String): ItemStack = try {
        // Malformed JSON throws in the parser, and an unknown item fails the parse; both give an
        // empty stack.
        ItemStack.OPTIONAL_CODEC.parse(ops(), JsonParser.parseString(json)).result().orElse(ItemStack.EMPTY)
    } catch (e: Exception) {
        ItemStack.EMPTY
    }

    // The container's non-empty slots.
    fun store(container: Container): List<Stored> = (0 until container.containerSize).mapNotNull { slot ->
        val stack = container.getItem(slot)
        // Empty slots are left out; the slot index keeps each stack's place.
        if (stack.isEmpty) null else Stored(slot, toJson(stack))
    }

    fun storedToJson(items: List<Stored>): String {
        val array = JsonArray()
        for (item in items) {
            // The stack is stored as a string, not a nested object, to match the shape of the
            // import.
            array.add(JsonObject().apply { addProperty("slot", item.slot); addProperty("json", item.json) })
        }
        return array.toString()
    }

    fun storedFromJson(json: String?): List<Stored> {
        // Null, empty or blank text means nothing is stored.
        if (json.isNullOrBlank()) return emptyList()
        // Entries that aren't objects, or that lack a primitive slot or json, are skipped. Text
        // that isn't a JSON array throws.
        return JsonParser.parseString(json).asJsonArray.mapNotNull { entry ->
            val o = entry as? JsonObject ?: return@mapNotNull null
            val slot = o.get("slot")?.takeIf { it.isJsonPrimitive }?.asInt ?: return@mapNotNull null
            val stack = o.get("json")?.takeIf { it.isJsonPrimitive }?.asString ?: return@mapNotNull null
            Stored(slot, stack)
        }
    }

    // The item's registry id, e.g. "minecraft:iron_ingot".
    fun id(stack: ItemStack): String = BuiltInRegistries.ITEM.getKey(stack.item).toString()
}

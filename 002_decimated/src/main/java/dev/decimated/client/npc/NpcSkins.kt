package dev.decimated.client.npc

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.npc.Villager
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.EntityRenderersEvent

/**
 * Camp NPCs are rendered as clothed player bodies.
 *
 * The entity itself stays a [Villager], so rendering is a purely client-side choice:
 * when an entity has a custom name we draw the player-model renderer dressed in a skin
 * picked from that name, or a survivor skin if no archetype matches.
 */
object NpcSkins {
    private fun skin(name: String): ResourceLocation =
        ResourceLocation.fromNamespaceAndPath("decimated", "textures/entity/npc/$name.png")

    /**
     * Checked in order and the first contained keyword wins: "scrap trader" gets trader, "gun
     * medic" gets guns. Keywords are lowercase because the name is lowercased first.
     */
    private val BY_KEYWORD = listOf(
        "protector" to "protector",
        "food" to "food",
        "gun" to "guns",
        "hardware" to "hardware",
        "medic" to "medic",
        "quest" to "quests",
        "doctor" to "doctor",
        "mechanic" to "mechanic",
        "trader" to "trader",
        "scrap" to "trader",
    )
    private val SURVIVORS = listOf("survivor_1", "survivor_2", "survivor_3")

    /**
     * The player-model skin this NPC entity should wear, or null to render it as a
     * plain vanilla villager. Keyed off the entity's custom name, and stable per entity
     * so the wanderers keep their look. Section-sign colour codes are stripped first.
     */
    fun skinFor(villager: Villager): ResourceLocation? {
        // A missing custom name becomes an empty string, so it takes the unnamed path.
        val name = villager.customName?.string
            ?.replace(Regex("§."), "")?.trim()?.lowercase().orEmpty()
        if (name.isEmpty()) return null  // unnamed → vanilla villager, untouched
        BY_KEYWORD.firstOrNull { name.contains(it.first) }?.let { return skin(it.second) }
        // floorMod keeps the index in 0..2 even for negative hash codes. The UUID is fixed, so
        // each villager keeps its skin.
        return skin(SURVIVORS[Math.floorMod(villager.uuid.hashCode(), SURVIVORS.size)])
    }

    /**
     * Replaces the renderer for every villager; unnamed ones still fall back to vanilla drawing.
     */
    fun register(modBus: IEventBus) {
        modBus.addListener(EntityRenderersEvent.RegisterRenderers::class.java) { event ->
            event.registerEntityRenderer(EntityType.VILLAGER) { ctx -> NpcAwareVillagerRenderer(ctx) }
        }
    }
}

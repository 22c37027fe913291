/*
 * Adds items rolled by Economy to chest loot tables while events run, either alongside the
 * generated loot or in its place. The global loot modifier system builds each instance through
 * CODEC from its conditions, and doApply reads the container loot settings from Economy.data on
 * every call. The companion registers CODEC as "container_loot" in the "decimated" deferred
 * register, which register attaches to the mod event bus.
 */
package dev.decimated.server.game

import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder
import dev.decimated.server.core.Events
import it.unimi.dsi.fastutil.objects.ObjectArrayList
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.storage.loot.LootContext
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.common.loot.IGlobalLootModifier
import net.neoforged.neoforge.common.loot.LootModifier
import net.neoforged.neoforge.registries.DeferredRegister
import net.neoforged.neoforge.registries.NeoForgeRegistries

/** Adds economy loot rolls to chest loot tables, optionally replacing the vanilla loot. */
class ContainerLootModifier(conditions: Array<LootItemCondition>) : LootModifier(conditions) {

    override fun doApply(
        generatedLoot: ObjectArrayList<ItemStack>,
        context: LootContext,
    ): ObjectArrayList<ItemStack> {
        if (!Events.running) return generatedLoot
        val path = context.queriedLootTableId.path
        // Only table ids whose path begins with "chests/" change, such as "chests/simple_dungeon";
        // all other tables keep their loot.
        if (!path.startsWith("chests/")) return generatedLoot
        val loot = Economy.data.containerLoot
        // With replaceVanilla a fresh list drops the generated loot; otherwise the rolls are
        // appended to the generated list itself.
        val out = if (loot.replaceVanilla) ObjectArrayList<ItemStack>() else generatedLoot
        out.addAll(Economy.rollLoot(loot.rolls))
        return out
    }

    override fun codec(): MapCodec<out IGlobalLootModifier> = CODEC

    companion object {
        val CODEC: MapCodec<ContainerLootModifier> = RecordCodecBuilder.mapCodec { inst ->
            LootModifier.codecStart(inst).apply(inst, ::ContainerLootModifier)
        }

        private val SERIALIZERS: DeferredRegister<MapCodec<out IGlobalLootModifier>> =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "decimated")

        init {
            SERIALIZERS.register("container_loot") { -> CODEC }
        }

        fun register(modBus: IEventBus) {
            SERIALIZERS.register(modBus)
        }
    }
}

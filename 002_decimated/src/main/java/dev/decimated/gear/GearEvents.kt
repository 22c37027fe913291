package dev.decimated.gear

import dev.decimated.soldier.SoldierEntity
import java.util.WeakHashMap
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.ai.attributes.AttributeInstance
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.GameRules
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.PlayerTickEvent

/**
 * Server-side lifecycle for the loadout: the armour modifiers, durability, death drops, and tracking
 * sync.
 */
object GearEvents {

    /**
     * Fixed ids mean each refresh replaces the same modifier instead of adding another one.
     */
    private val PLATE_ARMOR = GearContent.id("plate_armor")
    private val PLATE_TOUGHNESS = GearContent.id("plate_toughness")
    private val PLATE_SLOWDOWN = GearContent.id("plate_slowdown")

    /** Last-synced standing-gear signature per player, so we only re-broadcast when something actually changed. */
    private val lastSent = WeakHashMap<Player, String>()

    /**
     * Damage is part of the signature, so wear changes trigger a resync.
     */
    private fun describe(stack: ItemStack): String = if (stack.isEmpty) "-" else "${stack.item}#${stack.damageValue}"

    /** Goggle down-state and charge (zero/nonzero) both matter for sync. */
    private fun describeHead(stack: ItemStack): String = if (stack.isEmpty) "-" else
        "${stack.item}#${GogglesItem.isDown(stack)}#${GogglesItem.charge(stack) > 0}"

    /** Night vision is refreshed while the goggles work and lifted when they don't — but one the
     *  player brewed themselves is never touched. */
    private const val NIGHT_VISION = 400

    private fun nightVision(player: ServerPlayer, on: Boolean) {
        val current = player.getEffect(MobEffects.NIGHT_VISION)
        // Ours is ambient, invisible and at most 400 ticks long; a potion's must not be overwritten.
        val ours = current != null && current.isAmbient && !current.isVisible && !current.showIcon() &&
            current.duration <= NIGHT_VISION
        if (on) {
            // Refreshed once fewer than 300 ticks are left; with checks every 5 ticks, the effect
            // never runs out while the goggles work.
            if (current == null || (ours && current.duration < NIGHT_VISION - 100)) {
                // duration, amplifier, ambient, no particles, no icon.
                player.addEffect(MobEffectInstance(MobEffects.NIGHT_VISION, NIGHT_VISION, 0, true, false, false))
            }
        } else if (ours) {
            // Only our own effect is removed, so a brewed night vision survives.
            player.removeEffect(MobEffects.NIGHT_VISION)
        }
    }

    /** Drains one point of battery from working goggles, except in creative mode. */
    private fun drainGoggles(player: ServerPlayer, goggles: ItemStack) {
        // Broken or flat goggles and creative players are not drained.
        if (!GogglesItem.working(goggles) || player.abilities.instabuild) return
        goggles.damageValue = goggles.damageValue + 1
        // Checked after the increment, so the message and sound mark the drain that empties the
        // battery.
        if (GogglesItem.charge(goggles) <= 0) {
            // Just drained dry: tell the player.
            player.displayClientMessage(Component.literal("The goggles' battery is flat.").withStyle(ChatFormatting.RED), true)
            player.level().playSound(null, player.x, player.eyeY, player.z, SoundEvents.SPYGLASS_STOP_USING, SoundSource.PLAYERS, 0.6f, 0.5f)
        }
    }

    /** Keeps one transient modifier [id] on [attribute] at [amount], removing it when the amount is zero. */
    private fun setModifier(attribute: AttributeInstance?, id: ResourceLocation, amount: Double, operation: AttributeModifier.Operation = AttributeModifier.Operation.ADD_VALUE) {
        attribute ?: return
        // A zero amount removes the modifier rather than leaving a no-op one behind.
        if (amount == 0.0) {
            if (attribute.getModifier(id) != null) attribute.removeModifier(id)
            return
        }
        val current = attribute.getModifier(id)
        // Re-added only when the amount differs, so the tick does not rebuild an unchanged
        // modifier.
        if (current?.amount() != amount) attribute.addOrUpdateTransientModifier(AttributeModifier(id, amount, operation))
    }

    fun register() {
        val bus = NeoForge.EVENT_BUS

        // Apply/refresh the plate-carrier modifiers and sync the standing loadout about 4×/sec.
        bus.addListener(PlayerTickEvent.Post::class.java) { event ->
            val player = event.entity as? ServerPlayer ?: return@addListener
            // Runs every 5 ticks, about four times a second.
            if (player.tickCount % 5 != 0) return@addListener

            val gear = GearContent.gear(player)
            val plate = gear.plate().item as? PlateCarrierItem
            setModifier(player.getAttribute(Attributes.ARMOR), PLATE_ARMOR, plate?.armor ?: 0.0)
            setModifier(player.getAttribute(Attributes.ARMOR_TOUGHNESS), PLATE_TOUGHNESS, plate?.toughness ?: 0.0)
            // Negated multiplier on the total: a slowdown of 0.1 leaves speed at 0.9 of its value.
            setModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), PLATE_SLOWDOWN, -(plate?.slowdown ?: 0.0), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)

            // Goggles drain once a second and drive night vision.
            val head = gear.head()
            // 20 is a multiple of 5, so this fires once a second inside the 5-tick gate.
            if (player.tickCount % 20 == 0) drainGoggles(player, head)
            nightVision(player, GogglesItem.working(head))

            val now = "${describe(gear.plate())}|${describe(gear.backpack())}|${describeHead(head)}"
            // No entry yet (null) always differs, so the first pass always syncs.
            if (now != lastSent[player]) {
                lastSent[player] = now
                GearNetwork.syncGear(player)
            }
        }

        // Wear the plate carrier when it takes a hit that armour applies to, playing a sound if it breaks.
        bus.addListener(LivingDamageEvent.Post::class.java) { event ->
            val player = event.entity as? ServerPlayer ?: return@addListener
            // Zero-damage hits and damage that ignores armour do not wear the carrier.
            if (event.newDamage <= 0f || event.source.`is`(DamageTypeTags.BYPASSES_ARMOR)) return@addListener
            val gear = GearContent.gear(player)
            val plate = gear.plate()
            if (plate.item !is PlateCarrierItem) return@addListener
            plate.hurtAndBreak(1, player.level() as ServerLevel, player) {
                player.level().playSound(null, player.x, player.y, player.z, SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0f, 0.8f)
            }
            // A broken carrier leaves an empty stack; the slot is explicitly reset to EMPTY.
            if (plate.isEmpty) gear.setStackInSlot(Gear.PLATE, ItemStack.EMPTY)
        }

        // Move the gear into the main inventory before death so it drops with the player's other items.
        bus.addListener(EventPriority.HIGHEST, false, LivingDeathEvent::class.java) { event ->
            val player = event.entity as? ServerPlayer ?: return@addListener
            // With keepInventory the gear stays worn.
            if (player.level().gameRules.getBoolean(GameRules.RULE_KEEPINVENTORY)) return@addListener
            val gear = GearContent.gear(player)
            for (slot in 0 until gear.slots) {
                val stack = gear.getStackInSlot(slot)
                if (stack.isEmpty) continue
                val free = player.inventory.freeSlot
                // Stops once the inventory is full; anything still worn is dropped by the drops
                // listener.
                if (free < 0) return@addListener
                // A copy goes into the inventory and the slot is cleared, so the item never exists
                // twice.
                player.inventory.setItem(free, stack.copy())
                gear.setStackInSlot(slot, ItemStack.EMPTY)
            }
        }

        // Gear that didn't fit into the inventory is added to the drops here.
        bus.addListener(LivingDropsEvent::class.java) { event ->
            val player = event.entity as? ServerPlayer ?: return@addListener
            if (player.level().gameRules.getBoolean(GameRules.RULE_KEEPINVENTORY)) return@addListener
            val gear = GearContent.gear(player)
            for (slot in 0 until gear.slots) {
                val stack = gear.getStackInSlot(slot)
                if (stack.isEmpty) continue
                event.drops.add(
                    ItemEntity(player.level(), player.x, player.y + 0.5, player.z, stack.copy()).apply {
                        // Gives the normal pick-up delay of dropped items.
                        setDefaultPickUpDelay()
                    },
                )
                // Cleared so the same item is not dropped again or kept after respawn.
                gear.setStackInSlot(slot, ItemStack.EMPTY)
            }
        }

        // New viewers get the current standing loadout sent to them about this target.
        bus.addListener(PlayerEvent.StartTracking::class.java) { event ->
            val target = event.target
            // Only players and soldiers carry a loadout to send.
            if (target !is Player && target !is SoldierEntity) return@addListener
            val viewer = event.entity as? ServerPlayer ?: return@addListener
            GearNetwork.syncGearTo(viewer, target)
        }

        // Forgetting the signature forces a full resync on the next 5-tick pass after login or
        // respawn.
        bus.addListener(PlayerEvent.PlayerLoggedInEvent::class.java) { lastSent.remove(it.entity) }
        bus.addListener(PlayerEvent.PlayerRespawnEvent::class.java) { lastSent.remove(it.entity) }
    }
}

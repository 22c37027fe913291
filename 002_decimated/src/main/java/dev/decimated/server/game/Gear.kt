package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Text
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util
import dev.decimated.server.core.tell

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.reflect.KClass

import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.MutableComponent
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.FluidTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.npc.Villager
import net.minecraft.world.entity.projectile.ThrowableItemProjectile
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import net.minecraft.world.item.component.ItemLore
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.GameType
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent

private val unusedTypes: List<KClass<out Any>> = listOf(CompoundTag::class, BlockHitResult::class)

/**
 * A handful of utility items. Three throwables are handled when they land (in [landed]):
 *   - **Flare**: burns for a while with a light block, and keeps pulling nearby zombies toward a decoy.
 *   - **Pipe bomb**: ticks down with beeps and smoke while pulling zombies toward a decoy, then
 *     explodes without breaking blocks and makes a loud noise.
 *   - **Molotov**: holds a patch of fire for several seconds; any living thing standing in it keeps burning.
 *
 * Plus:
 *   - **Duct tape**: right-click to repair the item in the off hand by a fixed fraction, consuming one tape.
 *   - **Canteen**: right-click while facing water to fill it, otherwise drink a sip to ease thirst.
 *     Its sips are stored on the item and shown as lore.
 *   - **Radio**: right-click for a line of chatter, the time to dawn or nightfall, and the latest airdrop.
 *   - **Flashlight**: held in either hand gives night vision; at night it also makes noise.
 */
object Gear {

    private val log = Log("Gear")

    /** Zombie types the decoys pull in. */
    private val ZOMBIES = setOf(
        EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED
    )

    // A decoy is a harmless villager entity (silent, invisible and motionless) parked where a flare
    // or pipe bomb lands; zombies are set to target it.
    /** Tag marking our decoys, checked by [isDecoy]. */
    private const val DECOY_TAG = "decimated_decoy"

    /** Flare burn duration. */
    private const val FLARE_SECONDS = 30

    /** Zombies within this of a burning flare get pulled toward it. */
    private const val FLARE_LURE_RADIUS = 32.0

    /** Pipe-bomb fuse. */
    private const val PIPE_BOMB_FUSE_SECONDS = 4

    /** Zombies within this of a ticking pipe bomb get pulled toward it. */
    private const val PIPE_BOMB_LURE_RADIUS = 24.0

    /** Pipe-bomb explosion power. */
    private const val PIPE_BOMB_POWER = 3f

    /** Molotov burn duration. */
    private const val MOLOTOV_SECONDS = 6

    /** Molotov splash radius. */
    private const val MOLOTOV_RADIUS = 3.0

    /** Active throwable effects; cleared by [stop]. */
    private val effects = ArrayList<Effect>()

    // Canteen: right-click water to refill, right-click otherwise to drink a sip and ease thirst.
    // The sips left live on the item ("canteen_sips", shown as lore), not on the player.
    private const val CANTEEN_SIPS = 4               // a full canteen

    // Four sips add 80 in all. useCanteen refuses a sip once thirst is at 100 or more.
    private const val CANTEEN_THIRST_PER_SIP = 20.0  // thirst restored per sip

    // Flashlight: holding one in either hand gives night vision.
    private const val FLASHLIGHT_EFFECT_TICKS = 400

    /** How far a flashlight is heard at night, and how often. */
    private const val FLASHLIGHT_NOISE_RADIUS = 20.0

    // Wall-clock milliseconds; a player never seen before counts as last heard at 0, so the first
    // noise is immediate.
    private const val FLASHLIGHT_NOISE_EVERY_MS = 10_000L

    // Player uuid string to the time of that player's last flashlight noise.
    private val lastFlashlightNoise = HashMap<String, Long>()

    // Radio: a chatter line and what the horizon looks like, on cooldown so it can't be spammed.
    private const val RADIO_COOLDOWN_MS = 8_000L

    // Player uuid string to the time of that player's last radio use, in wall-clock milliseconds.
    private val lastRadio = HashMap<String, Long>()

    private val CHATTER = listOf(
        "...anyone out there? We're holed up near the old farm...",
        "...don't go out after dark. Don't...",
        "...they're getting faster at night. Stay inside...",
        "...if you can hear this, there's no rescue coming...",
        "...watch the tree line. They come from the tree line...",
        "...supplies are running low. Trading water for ammo...",
    )

    /** Duct tape fixes this fraction of an item's max durability. */
    private const val DUCT_TAPE_REPAIR = 0.25

    // ---- effects ----------------------------------------------------------------------------

    private fun play(
        level: Level,
        at: Vec3,
        sound: SoundEvent,
        volume: Float,
        pitch: Float,
    ) =
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch)

    // The same spread is used on all three axes.
    private fun particles(
        level: ServerLevel,
        at: Vec3,
        particle: ParticleOptions,
        count: Int,
        spread: Double,
        speed: Double,
    ) = level.sendParticles(particle, at.x, at.y, at.z, count, spread, spread, spread, speed)

    // ---- the zombie decoy ---------------------------------------------------------------------

    fun isDecoy(entity: Entity): Boolean = entity is Villager && DECOY_TAG in entity.tags

    /** A harmless, motionless decoy parked where a throwable landed. */
    private fun spawnDecoy(level: ServerLevel, at: Vec3): Villager? = EntityType.VILLAGER.create(level)?.also { decoy ->
        decoy.moveTo(at.x, at.y, at.z, 0f, 0f)
        // No AI keeps the decoy where it was parked. Invulnerability keeps zombies from killing it
        // before its effect ends.
        decoy.setNoAi(true)
        decoy.isInvisible = true
        decoy.isInvulnerable = true
        decoy.isSilent = true
        decoy.addTag(DECOY_TAG)
        // The flag is true only for this one add; finally clears it even if adding the entity
        // throws.
        SpawnRules.spawningNpc = true
        try {
            level.addFreshEntity(decoy)
        } finally {
            SpawnRules.spawningNpc = false
        }
    }

    /** Set any zombies within range to target the decoy; returns how many were pulled. */
    private fun pullZombies(decoy: Villager, radius: Double): Int {
        var pulled = 0
        val level = decoy.level()
        // Vertical reach is half the radius: a 32 radius searches 32 blocks out but only 16 up and
        // down.
        val aabb = decoy.boundingBox.inflate(radius, radius / 2, radius)
        for (zombie in level.getEntitiesOfClass(Mob::class.java, aabb) { it.type in ZOMBIES }) {
            // Leave a player's fight alone: a zombie close to the player it targets stays there.
            val target = zombie.target
            // Squared distance is compared with 6², so a zombie within 6 blocks of its player
            // target keeps that target.
            if (target is ServerPlayer && target.distanceToSqr(zombie) < 6.0 * 6.0) continue
            zombie.target = decoy
            pulled++
        }
        return pulled
    }

    // ---- throwables ---------------------------------------------------------------------------

    /**
     * Handle a thrown item (called off `ProjectileImpactEvent`) if it is one of ours. Returns true if
     * it was handled.
     */
    private fun landed(projectile: ThrowableItemProjectile, hit: Entity?): Boolean {
        // Any other thrown item returns false and is left to vanilla.
        val kind = GameItems.kindOf(projectile.item)
            ?.takeIf { it == "flare" || it == "pipe_bomb" || it == "molotov" } ?: return false
        // Effects need a ServerLevel to send particles and spawn decoys.
        val level = projectile.level() as? ServerLevel ?: return false
        val thrower = projectile.owner as? ServerPlayer
        val at = projectile.position()

        // Counted as handled, so a throw in a safe zone plants no effect, decoy or light.
        if (SafeZones.isIn(level, at.x, at.y, at.z)) {           // no throwables in a safe zone
            play(level, at, SoundEvents.FIRE_EXTINGUISH, 0.6f, 1.4f)
            thrower?.notice("&7It fizzles out. Not in a safe zone.")
            return true
        }

        // Effects end by wall-clock time, not by ticks, so a lagging server shortens how many
        // passes they get.
        val now = System.currentTimeMillis()

        when (kind) {
            "flare" -> {
                // A light block for the glow, only if the spot is air; otherwise the flare burns without one.
                var light: BlockPos? = null
                val pos = BlockPos.containing(at)
                // Only air is replaced, so a flare never overwrites a block. The remembered
                // position lets end() remove just that light block.
                if (level.getBlockState(pos).isAir) {
                    level.setBlockAndUpdate(pos, Blocks.LIGHT.defaultBlockState())
                    light = pos
                }
                // spawnDecoy may return null; the flare then burns without luring anything.
                effects += Effect(kind, level, at, thrower, now + FLARE_SECONDS * 1000L, spawnDecoy(level, at), light)
                play(level, at, SoundEvents.BLAZE_SHOOT, 0.8f, 1.6f)
            }
            "pipe_bomb" -> {
                // The explosion happens in end() when the fuse time is up.
                effects += Effect(kind, level, at, thrower, now + PIPE_BOMB_FUSE_SECONDS * 1000L, spawnDecoy(level, at))
            }
            else -> { // molotov
                play(level, at, SoundEvents.GLASS_BREAK, 1f, 0.8f)
                play(level, at, SoundEvents.FIRECHARGE_USE, 1f, 0.9f)
                // A directly hit entity burns for 100 ticks, 5 seconds.
                if (hit != null) hit.igniteForTicks(100)
                effects += Effect(kind, level, at, thrower, now + MOLOTOV_SECONDS * 1000L)
            }
        }
        log.debug("${thrower?.playerName ?: "Something"} threw a $kind")
        // Quest progress counts only throws with a known player thrower.
        thrower?.let { Quests.progress(it, "use", kind) }
        return true
    }

    // endsAt is wall-clock milliseconds. ticks counts tickEffects passes, each 10 server ticks
    // apart.
    private class Effect(
        val kind: String,
        val level: ServerLevel,
        val at: Vec3,
        val thrower: ServerPlayer?,
        val endsAt: Long,
        val decoy: Villager? = null,
        val light: BlockPos? = null
    ) {
        /**
         * Incremented before it is read, so the first pass sees 1. That is why the modulo checks
         * test for 1: they fire on the very first pass.
         */
        var ticks = 0
    }

    /** Tear down whatever an effect planted: the decoy, and the flare's light block (only if it's
     *  still a light block). A pipe bomb explodes here. */
    private fun end(effect: Effect) {
        effect.decoy?.discard()
        // Removed only while it is still a light block, so a block placed there since is kept.
        effect.light?.let { pos -> if (effect.level.getBlockState(pos).`is`(Blocks.LIGHT)) effect.level.removeBlock(pos, false) }
        if (effect.kind == "pipe_bomb") {
            // false means no fire. ExplosionInteraction.NONE means no blocks are broken. The
            // thrower is passed as the explosion's source.
            effect.level.explode(effect.thrower, effect.at.x, effect.at.y, effect.at.z, PIPE_BOMB_POWER, false, Level.ExplosionInteraction.NONE)
            Noise.make(null, effect.level, effect.at.x, effect.at.y, effect.at.z, 48.0, "A pipe bomb")
        }
    }

    private fun tickEffects() {
        val now = System.currentTimeMillis()
        // The loop walks a copy, so removing from effects inside it is allowed.
        for (effect in effects.toList()) {
            effect.ticks++
            if (now >= effect.endsAt) {
                effects.remove(effect)
                end(effect)
                continue
            }
            val level = effect.level
            val at = effect.at
            when (effect.kind) {
                "flare" -> {
                    particles(level, at, ParticleTypes.FLAME, 6, 0.15, 0.02)
                    particles(level, at.add(0.0, 0.6, 0.0), ParticleTypes.CAMPFIRE_COSY_SMOKE, 1, 0.1, 0.01)
                    // Keep pulling stragglers toward the decoy while it burns, at the flare's range.
                    if (effect.ticks % 4 == 1) effect.decoy?.let { pullZombies(it, FLARE_LURE_RADIUS) }
                    // Fires every 6th pass, 60 server ticks apart. Flare lure runs every 4th pass,
                    // 40 ticks apart. Pipe-bomb lure runs every other pass.
                    if (effect.ticks % 6 == 1) play(level, at, SoundEvents.FIRE_AMBIENT, 1f, 1.2f)
                }
                "pipe_bomb" -> {
                    // Seconds left on the fuse. Pitch is 1 + (4 - left) / 4: 4 s left gives 1.0, 2
                    // s gives 1.5 and 0 s gives 2.0. The 4 matches PIPE_BOMB_FUSE_SECONDS.
                    val left = (effect.endsAt - now) / 1000.0
                    play(level, at, SoundEvents.NOTE_BLOCK_PLING.value(), 1.2f, (1 + (4 - left) / 4).toFloat())
                    particles(level, at, ParticleTypes.SMOKE, 2, 0.05, 0.0)
                    // Pull zombies toward the decoy at the pipe bomb's range.
                    if (effect.ticks % 2 == 1) effect.decoy?.let { pullZombies(it, PIPE_BOMB_LURE_RADIUS) }
                }
                else -> { // molotov
                    particles(level, at, ParticleTypes.FLAME, 25, 1.5, 0.02)
                    particles(level, at, ParticleTypes.LAVA, 2, 1.0, 0.0)
                    // Anything alive standing in it keeps burning; players only in survival or adventure.
                    for (entity in level.getEntitiesOfClass(
                        LivingEntity::class.java,
                        AABB(
                            at.x - MOLOTOV_RADIUS,
                            at.y - 2,
                            at.z - MOLOTOV_RADIUS,
                            at.x + MOLOTOV_RADIUS,
                            at.y + 2,
                            at.z + MOLOTOV_RADIUS
                        )
                    )) {
                        if (!entity.isAlive) continue
                        // Creative and spectator players are skipped.
                        if (entity is ServerPlayer && entity.gameMode.gameModeForPlayer != GameType.SURVIVAL &&
                            entity.gameMode.gameModeForPlayer != GameType.ADVENTURE
                        ) continue
                        // Refreshed every 10 ticks to at least 80, so burning never stops while
                        // the entity stands in the patch. maxOf keeps any longer burn.
                        entity.remainingFireTicks = maxOf(entity.remainingFireTicks, 80)
                    }
                }
            }
        }
    }

    // ---- the canteen ----------------------------------------------------------------------------

    /** Sips left in a canteen (a full one if it was never set). */
    private fun sipsOf(stack: ItemStack): Int {
        // A stack with no custom data reads as full.
        val tag = (stack.get(DataComponents.CUSTOM_DATA) ?: return CANTEEN_SIPS).copyTag()
        // A canteen that was never set starts with all CANTEEN_SIPS.
        return if (tag.contains("canteen_sips")) tag.getInt("canteen_sips") else CANTEEN_SIPS
    }

    /** Store the sips left on the canteen and redraw its lore gauge. */
    private fun setSips(stack: ItemStack, sips: Int) {
        // Only the canteen_sips key is written; other custom data on the stack stays. sips must be
        // within 0..CANTEEN_SIPS, since repeat throws on a negative count. For example, 3 draws
        // three blue squares and one grey.
        CustomData.update(DataComponents.CUSTOM_DATA, stack) { it.putInt("canteen_sips", sips) }
        stack.set(
            DataComponents.LORE, ItemLore(
                listOf(
                    "&7Water: &b${"■".repeat(sips)}&8${"■".repeat(CANTEEN_SIPS - sips)}",
                    "&8Right-click water to refill",
                ).map { (Text.of(it) as MutableComponent).withStyle { s -> s.withItalic(false) } }
            ))
    }

    /** Is the player looking at a water block within reach? */
    private fun lookingAtWater(player: ServerPlayer): Boolean {
        val eye = player.eyePosition
        val end = eye.add(player.lookAngle.scale(4.0))
        // Fluid.ANY stops the 4-block ray at the water surface, so looking at water counts even
        // above its bed.
        val hit = player.level().clip(ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player))
        return hit.type == HitResult.Type.BLOCK &&
            player.level().getFluidState(hit.blockPos).`is`(FluidTags.WATER)
    }

    /** Use the canteen: fill it from water you face, or take a sip to ease thirst. */
    private fun useCanteen(player: ServerPlayer, stack: ItemStack) {
        // Checked first: facing water always refills, even when the canteen is full or the player
        // isn't thirsty.
        if (lookingAtWater(player)) {
            setSips(stack, CANTEEN_SIPS)
            play(player.level(), player.position(), SoundEvents.BUCKET_FILL, 0.8f, 1.2f)
            player.notice("&bCanteen filled.")
            return
        }
        val sips = sipsOf(stack)
        if (sips <= 0) {
            player.notice("&7The canteen is empty. Right-click water to refill it.")
            return
        }
        val uuid = player.uuidString
        // Refused before anything changes, so no sip is spent.
        if (Conditions.thirst(uuid) >= 100.0) {
            player.notice("&7You're not thirsty.")
            return
        }
        Conditions.setThirst(player, Conditions.thirst(uuid) + CANTEEN_THIRST_PER_SIP)
        // The sip is taken only after thirst has been raised.
        setSips(stack, sips - 1)
        play(player.level(), player.position(), SoundEvents.GENERIC_DRINK, 0.8f, 1.0f)
        Stats.add(uuid, Stats.Key.DRINKS_DRUNK)
        Quests.progress(player, "drink", "canteen")
        player.notice("&bYou take a sip. &7(${sips - 1}/$CANTEEN_SIPS left)")
    }

    /** Is the player holding a flashlight in either hand? */
    private fun holdsFlashlight(player: ServerPlayer) =
        GameItems.isItem(player.mainHandItem, "flashlight") || GameItems.isItem(player.offhandItem, "flashlight")

    private fun tickFlashlights() {
        // Read once per pass for all players.
        val night = Time.isNight(Time.dayTime())
        val now = System.currentTimeMillis()
        for (player in Server.players()) {
            // Read before addEffect, so the else branch sees the effect the player had before this
            // pass.
            val nightVision = player.getEffect(MobEffects.NIGHT_VISION)
            // 400 ticks, amplifier 0, ambient, with no particles and no icon. The effect is recast
            // every 2 s, so it never runs out while held.
            if (holdsFlashlight(player)) {
                // A short ambient effect, recast while the flashlight is held.
                player.addEffect(
                    MobEffectInstance(
                        MobEffects.NIGHT_VISION,
                        FLASHLIGHT_EFFECT_TICKS,
                        0,
                        true,
                        false,
                        false
                    )
                )
                // At night the flashlight makes noise, on a cooldown so it isn't constant.
                if (night && now - (lastFlashlightNoise[player.uuidString] ?: 0L) > FLASHLIGHT_NOISE_EVERY_MS) {
                    lastFlashlightNoise[player.uuidString] = now
                    Noise.make(
                        player, player.serverLevel(), player.x, player.y, player.z,
                        FLASHLIGHT_NOISE_RADIUS, "A flashlight"
                    )
                }
            } else if (nightVision != null && nightVision.isAmbient && nightVision.duration <= FLASHLIGHT_EFFECT_TICKS) {
                // Only remove the flashlight's own short ambient effect; a potion's night vision is left alone.
                player.removeEffect(MobEffects.NIGHT_VISION)
            }
        }
    }

    /** In-game ticks as rounded seconds or minutes. */
    private fun inTime(ticks: Long): String {
        // For example, 1500 ticks is 75 s, shown as "1 minute(s)"; 1800 ticks is 90 s, which
        // rounds to 2 minutes.
        val seconds = (ticks / 20.0).roundToInt()
        return if (seconds >= 60) "${(seconds / 60.0).roundToInt()} minute(s)" else "$seconds second(s)"
    }

    /** Listen to the radio: a line of chatter plus the time of day and the latest airdrop. */
    private fun useRadio(player: ServerPlayer) {
        val now = System.currentTimeMillis()
        // Ignored without a message while cooling down.
        if (now - (lastRadio[player.uuidString] ?: 0L) < RADIO_COOLDOWN_MS) return    // quiet, not blocked
        lastRadio[player.uuidString] = now
        play(player.level(), player.position(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 0.6f)
        Quests.progress(player, "use", "radio")
        player.tell("&8[&7Radio&8] &7&o${Util.pick(CHATTER)}")
        // And the horizon: time to dawn or nightfall, and the latest supply drop.
        val time = Time.dayTime()
        // floorMod keeps a negative NIGHT_START - time in range by counting into the next day.
        if (Time.isNight(time)) player.tell("&8[&7Radio&8] &cIt's night. Dawn in about ${inTime(Time.NIGHT_END - time)}.")
        else player.tell("&8[&7Radio&8] &eNightfall in about ${inTime(Math.floorMod(Time.NIGHT_START - time, Time.TICKS_PER_DAY))}.")
        Crates.latest()?.let {
            player.tell("&8[&7Radio&8] &6Airdrop reported at ${it.first}, ${it.second}, ${it.third} &7(gone in ${Crates.latestMinutesLeft()}m)")
        } ?: player.tell("&8[&7Radio&8] &7No airdrops reported right now.")
    }

    /** Duct tape: mend the item in your off hand by a fraction of its durability. */
    private fun useDuctTape(player: ServerPlayer, tape: ItemStack) {
        val target = player.offhandItem
        if (target.isEmpty || !target.isDamageableItem) {
            player.notice("&7Hold something to fix in your off hand.")
            return
        }
        if (target.damageValue <= 0) {
            player.notice("&7That's in perfect shape already.")
            return
        }
        // Rounded up: a maxDamage of 250 repairs 63. max(0, …) stops damage from going negative.
        val fix = ceil(target.maxDamage * DUCT_TAPE_REPAIR).toInt()
        target.damageValue = max(0, target.damageValue - fix)
        // The tape is used up only when a repair actually happened.
        tape.shrink(1)
        Quests.progress(player, "use", "duct_tape")
        play(player.level(), player.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1f, 0.7f)
        player.notice("&aPatched it up with duct tape.")
    }

    /** Dispatch item use for game-specific, non-throwable items. */
    private fun use(player: ServerPlayer, stack: ItemStack): Boolean = when (GameItems.kindOf(stack)) {
        "canteen" -> { useCanteen(player, stack); true }
        "radio" -> { useRadio(player); true }
        "duct_tape" -> { useDuctTape(player, stack); true }
        else -> false
    }

    // ---- lifecycle ----------------------------------------------------------------------------

    fun start() {
        // LOWEST lets every other handler see the impact first. landed's result is ignored, so the
        // impact itself is never cancelled here. A thrown exception is logged instead of reaching
        // the bus.
        Events.on<ProjectileImpactEvent>(priority = EventPriority.LOWEST) { event ->
            val projectile = event.projectile as? ThrowableItemProjectile ?: return@on
            if (projectile.level().isClientSide) return@on
            try {
                landed(projectile, (event.rayTraceResult as? EntityHitResult)?.entity)
            } catch (ex: Exception) {
                log.error("A throwable landing failed", ex)
            }
        }

        Events.on<PlayerInteractEvent.RightClickItem>(priority = EventPriority.NORMAL) { event ->
            val player = event.entity as? ServerPlayer ?: return@on
            // Main hand only, so one click is not handled twice; duct tape also needs the off hand
            // free for its target.
            if (event.hand != InteractionHand.MAIN_HAND) return@on
            if (use(player, event.itemStack)) {
                // Cancelled with SUCCESS so the base item's vanilla use does not also run.
                event.isCanceled = true
                event.cancellationResult = InteractionResult.SUCCESS
            }
        }

        // Right-clicking while aiming at a block goes through the block event — handle it, too.
        Events.on<PlayerInteractEvent.RightClickBlock>(priority = EventPriority.NORMAL) { event ->
            val player = event.entity as? ServerPlayer ?: return@on
            if (event.hand != InteractionHand.MAIN_HAND) return@on
            if (use(player, event.itemStack)) {
                event.isCanceled = true
                event.cancellationResult = InteractionResult.SUCCESS
            }
        }

        // Our decoys never outlive a restart (the effects they serve don't persist either).
        Events.on<EntityJoinLevelEvent>(priority = EventPriority.NORMAL) { event ->
            if (event.loadedFromDisk() && isDecoy(event.entity)) event.isCanceled = true
        }

        // Effects tick every 10 ticks.
        Tasks.repeat("Gear effects", 10) { tickEffects() }
        // Every 2 s, well inside the 400-tick effect.
        Tasks.repeat("Flashlights", Time.seconds(2)) { tickFlashlights() }
    }

    // Same cleanup as end(), but ticking pipe bombs are dropped without exploding.
    fun stop() {
        for (effect in effects.toList()) {
            effect.decoy?.discard()
            effect.light?.let { pos ->
                if (effect.level.getBlockState(pos).`is`(Blocks.LIGHT)) {
                    effect.level.removeBlock(pos, false)
                }
            }
        }
        effects.clear()
    }

}

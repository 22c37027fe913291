package dev.decimated.soldier

import dev.decimated.gear.GearContent
import dev.decimated.gear.GearNetwork
import dev.decimated.gear.GogglesItem
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.ai.attributes.AttributeSupplier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.ai.goal.Goal
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import java.util.EnumSet
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Base defender. Non-mortal soldiers ignore damage that doesn't bypass invulnerability, patrol within
 * their post radius and shoot nearby zombies with their gun. Survivors (`role == "survivor"`) can be
 * killed and flee zombies while unarmed.
 */
class SoldierEntity(type: EntityType<out SoldierEntity>, level: Level) : PathfinderMob(type, level) {
  var role: String = "soldier"
  val survivor: Boolean get() = role == "survivor"
  /** Survivors and soldiers posted at "wild:wild" can be killed (and drop their gun). */
  val mortal: Boolean get() = survivor || post == "wild:wild"
  var post = ""
  var postX = 0.0
  var postZ = 0.0
  var postRadius = 0.0
  private var cooldown = 0
  /**
   * -1 means no magazine loaded yet. The first shooting tick fills it from GunStats.
   */
  private var ammo = -1
  private var reloadLeft = 0
  // Shots left in the current burst.
  private var burstLeft = 0
  var gun: ItemStack = ItemStack.EMPTY
  var alwaysArmed = false
  // Tick count until which the gun stays drawn.
  private var armedUntil = 0

  /** Equip or holster the gun. No-op when already in the desired state, or when drawing without a gun. */
  fun arm(out: Boolean) {
    val holding = !mainHandItem.isEmpty
    if (out == holding) return
    if (out && gun.isEmpty) return
    // A copy is held, so changes to the mainhand stack leave the stored gun untouched.
    setItemSlot(EquipmentSlot.MAINHAND, if (out) gun.copy() else ItemStack.EMPTY)
    level().playSound(null, x, y + 1, z,
      if (out) SoundEvents.ARMOR_EQUIP_IRON.value() else SoundEvents.ARMOR_EQUIP_LEATHER.value(),
      SoundSource.HOSTILE, 0.6f, if (out) 1.2f else 0.9f)
  }

  init {
    setPersistenceRequired()
    isCanPickUpLoot = false
    // Equipment never drops. Mortals drop their gun only through dropCustomDeathLoot.
    for (slot in EquipmentSlot.entries) setDropChance(slot, 0f)  // never drop gear
  }

  override fun registerGoals() {
    goalSelector.addGoal(1, ShootGoal())
    // Survivors without a gun flee zombies.
    goalSelector.addGoal(2, AvoidEntityGoal(this, LivingEntity::class.java, 10f, 0.8, 1.15, {
      it.type in ZOMBIES && survivor && gun.isEmpty
    }))
    goalSelector.addGoal(5, PatrolGoal())
    goalSelector.addGoal(6, LookAtPlayerGoal(this, Player::class.java, 8f))
    goalSelector.addGoal(7, RandomLookAroundGoal(this))
    // The arguments are: a random check interval of 5, must see the target, and need not be able
    // to reach it.
    targetSelector.addGoal(1, NearestAttackableTargetGoal(
      this, LivingEntity::class.java, 5, true, false) { it.type in ZOMBIES })
  }

  override fun removeWhenFarAway(distance: Double) = false

  /**
   * Non-mortals only take damage tagged as bypassing invulnerability. Everything else is refused.
   */
  override fun hurt(source: DamageSource, amount: Float): Boolean =
    if (!mortal && !source.`is`(DamageTypeTags.BYPASSES_INVULNERABILITY)) false else super.hurt(source, amount)

  /** Mortals drop their gun when killed so it can be looted. */
  override fun dropCustomDeathLoot(level: ServerLevel, source: DamageSource, recentlyHit: Boolean) {
    super.dropCustomDeathLoot(level, source, recentlyHit)
    if (mortal && !gun.isEmpty) spawnAtLocation(gun.copy())
  }

  override fun mobInteract(player: Player, hand: InteractionHand): InteractionResult {
    // Interaction is called once per hand. Answering only the main hand sends one message.
    if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS
    if (!level().isClientSide) {
      val name = customName?.string ?: if (survivor) "Survivor" else "Soldier"
      val pool = if (survivor) SURVIVOR_LINES else LINES
      player.sendSystemMessage(Component.literal("§7$name: §f\"${pool[random.nextInt(pool.size)]}\""))
    }
    return InteractionResult.sidedSuccess(level().isClientSide)
  }

  override fun aiStep() {
    super.aiStep()
    if (level().isClientSide) return
    if (reloadLeft > 0) {
      reloadLeft--
      if (reloadLeft == 0) {
        ammo = GunStats.of(gun).magazine
        level().playSound(null, x, y + 1, z, SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.HOSTILE, 0.7f, 1.3f)
      }
    }
    // While holstered and not reloading, the magazine refills to full each tick, so putting the
    // gun away acts as a free reload.
    if (reloadLeft == 0 && mainHandItem.isEmpty && !gun.isEmpty) ammo = GunStats.of(gun).magazine
    // Every 10 ticks: draw the gun while a zombie is targeted or nearby, and holster it 300 ticks
    // after the last one was seen.
    if (tickCount % 10 == 0 && !gun.isEmpty) {
      val t = target
      val fight = t != null && t.isAlive
        || tickCount % 20 == 0 && level().getEntitiesOfClass(LivingEntity::class.java,
             boundingBox.inflate(20.0)) { it.type in ZOMBIES && it.isAlive }.isNotEmpty()
      // The target check runs every 10 ticks. The wider 20-block scan runs only every 20.
      if (fight) armedUntil = tickCount + 300
      arm(alwaysArmed || tickCount < armedUntil)  // always-armed soldiers keep it out
    }
    if (tickCount % 100 != 0) return
    // Goggles go down at night and up during the day.
    val goggles = GearContent.gear(this).head()
    if (goggles.item is GogglesItem) {
      // The day cycle is 24000 ticks and 13000..22999 counts as night. For example, dayTime 37000
      // gives 13000, so goggles go down.
      val l = level().dayTime % 24000
      val night = l in 13000L until 23000L
      // The flag is written and synced only on a change, not on every 100-tick check.
      if (GogglesItem.isDown(goggles) != night) {
        goggles.set(GearContent.GOGGLES_DOWN.get(), night)
        GearNetwork.syncGear(this)
      }
    }
  }

  private fun inPost(x: Double, z: Double, margin: Double = 0.0): Boolean {
    // A radius of 0 or less means no post, so every position counts as inside.
    if (postRadius <= 0.0) return true
    return Math.hypot(x - postX, z - postZ) <= postRadius - margin
  }

  // --- real Pointblank gun auto-fire -------------------------------------------------------------

  /** Plays the gun's Pointblank shot sound (or a generic bang), sends muzzle smoke and a tracer line,
   *  then rolls to hit for the gun's per-shot damage. */
  private fun fire(target: LivingEntity, stats: GunStats) {
    val lvl = level() as? ServerLevel ?: return
    val held = mainHandItem.takeIf { !it.isEmpty } ?: gun
    // The sound id is taken to be the gun's item id, and only for items in the pointblank
    // namespace.
    val sound = held.takeIf { !it.isEmpty }?.let { BuiltInRegistries.ITEM.getKey(it.item) }
      ?.let { ResourceLocation.fromNamespaceAndPath(it.namespace, it.path) }
      ?.takeIf { it.namespace == "pointblank" }
      ?.let { SoundEvent.createVariableRangeEvent(it) }
    if (sound != null) lvl.playSound(null, x, eyeY, z, sound, SoundSource.HOSTILE, 4.0f, 0.95f + random.nextFloat() * 0.1f)
    else lvl.playSound(null, x, eyeY, z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.6f, 1.8f)
    // Muzzle puff + a short tracer line so gunfire reads as gunfire.
    val look = getViewVector(1f)
    val mx = x + look.x * 0.8;  val my = eyeY - 0.15 + look.y * 0.8;  val mz = z + look.z * 0.8
    lvl.sendParticles(ParticleTypes.SMOKE, mx, my, mz, 2, 0.02, 0.02, 0.02, 0.01)
    val tx = target.x;  val ty = target.y + target.bbHeight * 0.6;  val tz = target.z
    val len = Math.sqrt((tx - mx) * (tx - mx) + (ty - my) * (ty - my) + (tz - mz) * (tz - mz))
    // One tracer particle every 1.5 blocks, starting 1 block from the muzzle. A 10-block shot
    // gives d = 1, 2.5 … 8.5, so 6 particles.
    var d = 1.0; while (d < len) { val t = d / len
      lvl.sendParticles(ParticleTypes.CRIT, mx + (tx - mx) * t, my + (ty - my) * t, mz + (tz - mz) * t, 1, 0.0, 0.0, 0.0, 0.0); d += 1.5 }
    // Hit chance is 80% for soldiers and 55% for survivors, who also deal 80% damage. A miss still
    // makes the sound and tracer above.
    val hitChance = (if (survivor) 0.55f else 0.8f)
    // Survivors deal 80% damage, so 10 damage becomes 8.
    if (random.nextFloat() < hitChance) target.hurt(damageSources().mobAttack(this), if (survivor) stats.damage * 0.8f else stats.damage)
  }

  override fun addAdditionalSaveData(tag: CompoundTag) {
    super.addAdditionalSaveData(tag)
    tag.putString("Post", post); tag.putDouble("PostX", postX); tag.putDouble("PostZ", postZ)
    tag.putDouble("PostRadius", postRadius)
    if (!gun.isEmpty) tag.put("Gun", gun.save(registryAccess()))
    tag.putBoolean("AlwaysArmed", alwaysArmed)
    tag.putString("Role", role)
  }
  override fun readAdditionalSaveData(tag: CompoundTag) {
    super.readAdditionalSaveData(tag)
    post = tag.getString("Post"); postX = tag.getDouble("PostX"); postZ = tag.getDouble("PostZ")
    postRadius = tag.getDouble("PostRadius")
    // A missing or unparsable gun loads as empty.
    gun = if (tag.contains("Gun")) ItemStack.parse(registryAccess(), tag.getCompound("Gun")).orElse(ItemStack.EMPTY) else ItemStack.EMPTY
    alwaysArmed = tag.getBoolean("AlwaysArmed")
    // Saves with no role default to "soldier".
    role = tag.getString("Role").ifEmpty { "soldier" }
  }

  private inner class PatrolGoal : Goal() {
    init {
      flags = EnumSet.of(Flag.MOVE)
    }
    override fun canUse() =
      target == null && navigation.isDone && (!inPost(this@SoldierEntity.x, this@SoldierEntity.z, 1.0) || random.nextInt(140) == 0)
    override fun canContinueToUse() = target == null && !navigation.isDone
    override fun start() {
      // Up to 10 picks are tried. If none is reachable, navigation stays done, canContinueToUse is
      // false, and the goal ends to be retried later.
      repeat(10) {
        val (tx, tz) = if (postRadius > 0.0) {
          val a = random.nextDouble() * Math.PI * 2
          // The sqrt spreads points evenly over the disc's area. The 0.85 factor keeps them inside
          // the margin: radius 10 gives at most 8.5, under the 9.0 that canUse treats as the edge.
          val r = sqrt(random.nextDouble()) * postRadius * 0.85
          this@SoldierEntity.postX + cos(a) * r to this@SoldierEntity.postZ + sin(a) * r
        } else {
          // With no post the target is anywhere within ±10 blocks of the current spot.
          this@SoldierEntity.x + (random.nextDouble() - 0.5) * 20 to this@SoldierEntity.z + (random.nextDouble() - 0.5) * 20
        }
        if (navigation.moveTo(tx, this@SoldierEntity.y, tz, 0.6)) return
      }
    }
  }

  private inner class ShootGoal : Goal() {
    init {
      flags = EnumSet.of(Flag.MOVE, Flag.LOOK)
    }

    private fun aimAt(): LivingEntity? {
      val t = target ?: return null
      if (!t.isAlive || distanceTo(t) > RANGE) return null
      // Survivors only fight while armed (they flee unarmed via AvoidEntityGoal).
      if (survivor && gun.isEmpty) return null
      return t
    }
    override fun canUse() = aimAt() != null
    override fun canContinueToUse() = aimAt() != null
    override fun start() {
      navigation.stop()
      armedUntil = this@SoldierEntity.tickCount + 300  // fighting -> keep it out for 15s
      arm(true)
      isAggressive = true
      cooldown = 8 + random.nextInt(8)
    }

    override fun stop() {
      isAggressive = false
      // Clearing the target lets the target selector pick a fresh zombie instead of keeping a dead
      // or out-of-range one.
      target = null
    }

    override fun requiresUpdateEveryTick() = true
    override fun tick() {
      val t = aimAt() ?: return
      lookControl.setLookAt(t, 60f, 60f)  // track the zombie aggressively while firing (snap-aim)
      val stats = GunStats.of(gun)
      if (ammo < 0) ammo = stats.magazine
      if (reloadLeft > 0) return  // reloading — no shooting until it's done
      // Cooldown is decremented before the test, so a cooldown of 1 fires on the next tick.
      if (--cooldown > 0) return  // the rpm fire-rate cooldown (real burst spacing)
      // Accuracy is a hit-chance roll in fire(); only a blocked line of sight holds the shot.
      if (!hasLineOfSight(t)) { cooldown = 5; return }
      fire(t, stats)
      ammo--
      if (ammo <= 0) {
        // The burst resets so a new one is rolled after reloading. With cooldown 0, the first tick
        // after the reload fires at once.
        reloadLeft = stats.reloadTicks
        burstLeft = 0
        cooldown = 0
        level().playSound(null, this@SoldierEntity.x, y + 1, z, SoundEvents.CROSSBOW_LOADING_START.value(), SoundSource.HOSTILE, 0.7f, 1.1f)
        return
      }
      // Fast guns (rpm >= 400) fire bursts of 1 or 3-6 shots with a longer pause between bursts;
      // slower guns fire single shots.
      if (stats.rpm >= 400) {
        // Half of the bursts are a single shot. The rest are 3 to 6 shots.
        if (burstLeft <= 0) burstLeft = if (random.nextBoolean()) 3 + random.nextInt(4) else 1
        // For example, with ticksPerShot 2, shots inside a burst are 2 ticks apart and the pause
        // after a burst is 8 to 17 ticks.
        cooldown = if (--burstLeft > 0) stats.ticksPerShot
                   else stats.ticksPerShot + 6 + random.nextInt(10)   // pause between bursts
      } else cooldown = maxOf(stats.ticksPerShot, 6) + random.nextInt(6)
    }
  }

  companion object {
    fun attributes(): AttributeSupplier.Builder = Mob.createMobAttributes()
      .add(Attributes.MAX_HEALTH, 40.0)
      .add(Attributes.MOVEMENT_SPEED, 0.3)
      .add(Attributes.FOLLOW_RANGE, 32.0)

    private val ZOMBIES = setOf(EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED)
    const val RANGE = 24.0
    private val SURVIVOR_LINES = listOf(
      "Don't shoot! I'm not one of them.", "Haven't eaten in two days.", "There's a safe zone somewhere east, they say.",
      "They came out of the houses at night. All of them.", "You got any water?", "I keep moving. Stay still and they find you.",
      "Lost my group last week. Just me now.")
    private val LINES = listOf(
      "Stay inside the perimeter after dark.", "Keep your head down out there.", "We hold this place. You're safe here.",
      "Seen any big groups heading this way?", "Ammo's tight. Every shot counts.", "Don't wander off alone at night.",
      "Command went quiet weeks ago. We stayed.", "If you hear a horde, get behind us.")
  }

}

/*
 * Models a named body that cannot be damaged, pushed or collided with, and that carries armor,
 * held items, two extra gear stacks and an owner id. The server wires behaviour in through two
 * static hooks: onUse receives main-hand clicks, and graveExists is polled to despawn the body
 * once its grave key no longer resolves. Owner, plate and backpack live in synced entity data so
 * clients can see them. graveKey, heldSlot and the slot lists are kept only in fields. Save and
 * load write and read the same lists in the same order, so an unload and reload restores the same
 * body.
 */
package dev.decimated.corpse

import java.util.Optional
import java.util.UUID

import net.minecraft.core.NonNullList
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.network.chat.Component
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

class CorpseEntity(
    type: EntityType<out CorpseEntity>,
    level: Level,
) : LivingEntity(type, level) {

    companion object {
        /**
         * All three accessors are registered against this class, and their defaults are set in
         * defineSynchedData.
         */
        private val OWNER: EntityDataAccessor<Optional<UUID>> =
            SynchedEntityData.defineId(CorpseEntity::class.java, EntityDataSerializers.OPTIONAL_UUID)
        private val PLATE: EntityDataAccessor<ItemStack> =
            SynchedEntityData.defineId(CorpseEntity::class.java, EntityDataSerializers.ITEM_STACK)
        private val BACKPACK: EntityDataAccessor<ItemStack> =
            SynchedEntityData.defineId(CorpseEntity::class.java, EntityDataSerializers.ITEM_STACK)

        // Set by the server so the entity can hand off clicks and
        // despawn itself when its grave was removed by other means.
        @JvmStatic
        var onUse: ((ServerPlayer, CorpseEntity) -> Unit)? = null
        /**
         * When this is null the despawn check in tick is skipped entirely.
         */
        @JvmStatic
        var graveExists: ((String) -> Boolean)? = null
    }

    /**
     * Indexed by EquipmentSlot.index: main hand is 0 and off hand is 1.
     */
    private val hands: NonNullList<ItemStack> = NonNullList.withSize(2, ItemStack.EMPTY)
    /**
     * Armor slots run from feet at 0 to head at 3.
     */
    private val armor: NonNullList<ItemStack> = NonNullList.withSize(4, ItemStack.EMPTY)

    /**
     * An empty key counts as a missing grave, so a body without one is discarded at its next
     * 40-tick check whenever graveExists is set.
     */
    var graveKey: String = ""

    /**
     * Defaults to -1, and load falls back to -1 when the tag has no HeldSlot.
     */
    var heldSlot: Int = -1

    var owner: UUID?
        get() = entityData.get(OWNER).orElse(null)
        set(value) = entityData.set(OWNER, Optional.ofNullable(value))

    /**
     * The setter stores a copy, so later edits to the caller's stack do not change the synced
     * value. The getter returns the synced stack itself.
     */
    var plate: ItemStack
        get() = entityData.get(PLATE)
        set(value) = entityData.set(PLATE, value.copy())

    var backpack: ItemStack
        get() = entityData.get(BACKPACK)
        set(value) = entityData.set(BACKPACK, value.copy())

    fun setOwnerName(name: String) {
        // With visibility off, the name only shows when a player looks straight at the body.
        customName = Component.literal("☠ $name")
        isCustomNameVisible = false
    }

    override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        builder.define(OWNER, Optional.empty())
        builder.define(PLATE, ItemStack.EMPTY)
        builder.define(BACKPACK, ItemStack.EMPTY)
    }

    // --- inventory ---

    override fun getArmorSlots(): Iterable<ItemStack> = armor

    /**
     * Slot types other than hand and humanoid armor read as empty. setItemSlot silently drops
     * them.
     */
    override fun getItemBySlot(slot: EquipmentSlot): ItemStack = when (slot.type) {
        EquipmentSlot.Type.HAND -> hands[slot.index]
        EquipmentSlot.Type.HUMANOID_ARMOR -> armor[slot.index]
        else -> ItemStack.EMPTY
    }

    override fun setItemSlot(slot: EquipmentSlot, stack: ItemStack) {
        when (slot.type) {
            EquipmentSlot.Type.HAND -> hands[slot.index] = stack
            EquipmentSlot.Type.HUMANOID_ARMOR -> armor[slot.index] = stack
            else -> Unit
        }
    }

    override fun getMainArm(): HumanoidArm = HumanoidArm.RIGHT

    // --- death-chest behaviour ---

    // Every damage source is refused outright. The grave is only ever
    // removed deliberately via discard(), which bypasses hurt() regardless.
    override fun hurt(source: DamageSource, amount: Float): Boolean = false

    /**
     * Together with hurt returning false, this blocks damage from every path.
     */
    override fun isInvulnerableTo(source: DamageSource): Boolean = true

    override fun attackable(): Boolean = false

    override fun canBeSeenAsEnemy(): Boolean = false

    override fun isPushable(): Boolean = false

    override fun doPush(entity: Entity) = Unit

    override fun isAffectedByPotions(): Boolean = false

    override fun shouldDropExperience(): Boolean = false

    override fun canBeCollidedWith(): Boolean = false

    // --- interaction ---

    override fun interact(player: Player, hand: InteractionHand): InteractionResult {
        val lvl = level()
        // The client only reports success and does nothing else, while the real handling runs on
        // the server.
        if (lvl.isClientSide) return InteractionResult.SUCCESS
        // Only a server-side main-hand click reaches onUse. Both hands still return CONSUME.
        if (hand == InteractionHand.MAIN_HAND && player is ServerPlayer) {
            onUse?.invoke(player, this)
        }
        return InteractionResult.CONSUME
    }

    // Keep body and head facing pinned to the entity's yaw every tick;
    // every 40 ticks on the server, despawn if the grave no longer exists.
    override fun tick() {
        super.tick()
        // Pinning body and head to yRot keeps the pose fixed at the yaw the body was given.
        yBodyRot = yRot
        yHeadRot = yRot
        // This runs at tickCount 40, 80 and so on, which limits grave lookups to once every two
        // seconds.
        if (!level().isClientSide && tickCount % 40 == 0) {
            val exists = graveExists
            if (exists != null && (graveKey.isEmpty() || !exists(graveKey))) {
                // Its grave was removed somehow - clear it.
                discard()
            }
        }
    }

    // --- persistence: unload / reload keeps the exact same body ---

    private fun saveStacks(stacks: List<ItemStack>): ListTag {
        val list = ListTag()
        for (s in stacks) {
            // Empty stacks are not passed to save. An empty compound stands in for them so that
            // each slot keeps its position in the list.
            list.add(
                if (s.isEmpty) CompoundTag() else s.save(registryAccess())
            )
        }
        return list
    }

    private fun loadStacks(list: ListTag, into: NonNullList<ItemStack>) {
        for (i in into.indices) {
            // Entries missing from a shorter list become empty. For example, a one-entry list
            // loaded into armor leaves slots 1 to 3 empty.
            into[i] = if (i < list.size) {
                ItemStack.parseOptional(registryAccess(), list.getCompound(i))
            } else {
                ItemStack.EMPTY
            }
        }
    }

    override fun addAdditionalSaveData(tag: CompoundTag) {
        super.addAdditionalSaveData(tag)
        tag.putString("GraveKey", graveKey)
        tag.putInt("HeldSlot", heldSlot)
        // A null owner writes nothing, which the hasUUID check on load turns back into null.
        owner?.let { tag.putUUID("Owner", it) }
        tag.put("Hands", saveStacks(hands))
        tag.put("Armor", saveStacks(armor))
        // The order here, plate then backpack, must match gear[0] and gear[1] when loading.
        tag.put("Gear", saveStacks(listOf(plate, backpack)))
    }

    override fun readAdditionalSaveData(tag: CompoundTag) {
        super.readAdditionalSaveData(tag)
        graveKey = tag.getString("GraveKey")
        heldSlot = if (tag.contains("HeldSlot")) tag.getInt("HeldSlot") else -1
        owner = if (tag.hasUUID("Owner")) tag.getUUID("Owner") else null
        loadStacks(tag.getList("Hands", Tag.TAG_COMPOUND.toInt()), hands)
        loadStacks(tag.getList("Armor", Tag.TAG_COMPOUND.toInt()), armor)
        // Loading into a scratch list and then assigning through the setters puts copies into
        // synced data, so clients learn the gear too.
        val gear = NonNullList.withSize(2, ItemStack.EMPTY)
        loadStacks(tag.getList("Gear", Tag.TAG_COMPOUND.toInt()), gear)
        plate = gear[0]
        backpack = gear[1]
    }
}

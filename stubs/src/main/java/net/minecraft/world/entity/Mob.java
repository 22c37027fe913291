// Stand-in for Minecraft's Mob: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected final LookControl lookControl = new LookControl(this);
    protected final PathNavigation navigation = new PathNavigation(this);
    private final NonNullList<ItemStack> handItems = NonNullList.withSize(2, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armorItems = NonNullList.withSize(4, ItemStack.EMPTY);
    private final float[] handDropChances = {0.085f, 0.085f};
    private final float[] armorDropChances = {0.085f, 0.085f, 0.085f, 0.085f};
    private LivingEntity target;
    protected int xpReward;
    private boolean noAi;
    private boolean aggressive;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    @Override protected int getExperienceReward() { return xpReward; }
    public LivingEntity getTarget() { return target; }
    /** Takes the target NeoForge's change-target event leaves, unless it is cancelled. */
    public void setTarget(LivingEntity target) {
        var change = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target));
        if (!change.isCanceled()) this.target = change.getNewAboutToBeSetTarget();
    }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean isCanPickUpLoot() { return canPickUpLoot; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }

    public void setDropChance(EquipmentSlot slot, float chance) {
        if (slot.getType() == EquipmentSlot.Type.HAND) handDropChances[slot.getIndex()] = chance;
        else if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) armorDropChances[slot.getIndex()] = chance;
    }

    public float getDropChance(EquipmentSlot slot) {
        return slot.getType() == EquipmentSlot.Type.HAND ? handDropChances[slot.getIndex()]
                : slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? armorDropChances[slot.getIndex()] : 0f;
    }

    @Override public Iterable<ItemStack> getArmorSlots() { return armorItems; }

    /**
     * The body slot holds nothing here: reading it gives an empty stack and setting it is ignored,
     * unlike the game, where mobs keep a body armour item.
     */
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems.get(slot.getIndex());
            case HUMANOID_ARMOR -> armorItems.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> handItems.set(slot.getIndex(), stack);
            case HUMANOID_ARMOR -> armorItems.set(slot.getIndex(), stack);
            default -> { }
        }
    }

    /** The worn armour and the hand items, each list a stack per slot (an empty tag for none). */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // Only the items are saved; unlike the game, drop chances, NoAI, persistence and loot
        // pick-up are not stored, so they return to their defaults after loading.
        super.addAdditionalSaveData(tag);
        for (var list : java.util.Map.of("ArmorItems", armorItems, "HandItems", handItems).entrySet()) {
            net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
            for (ItemStack stack : list.getValue()) items.add(stack.isEmpty() ? new net.minecraft.nbt.CompoundTag() : stack.save(registryAccess()));
            tag.put(list.getKey(), items);
        }
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        for (var list : java.util.Map.of("ArmorItems", armorItems, "HandItems", handItems).entrySet()) {
            net.minecraft.nbt.ListTag items = tag.getList(list.getKey(), net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size() && i < list.getValue().size(); i++) list.getValue().set(i, ItemStack.parseOptional(registryAccess(), items.getCompound(i)));
        }
    }

    /**
     * Always right-handed here, unlike the game, where a mob's main arm follows its left-handed
     * flag.
     */
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override public final net.minecraft.world.InteractionResult interact(Player player, InteractionHand hand) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override public void aiStep() {
        super.aiStep();
        if (noAi || level().isClientSide) return;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
    }

    @Override protected void dropCustomDeathLoot(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            // Unlike the game, this roll ignores recentlyHit and looting, and an item dropped with
            // a chance below one is not given random damage.
            if (!stack.isEmpty() && getRandom().nextFloat() < getDropChance(slot)) spawnAtLocation(stack);
        }
    }
}

// Stand-in for Minecraft's LivingEntity: only what this project calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Brain<?> brain = new Brain<>();
    private float health;
    private boolean dead;
    private DamageSource lastDamageSource;
    private LivingEntity lastHurtByMob;
    private InteractionHand usedItemHand;
    public float yBodyRot;
    public float yHeadRot;
    private float absorptionAmount;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(AttributeSupplier.forType(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.SCALE);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }

    public abstract Iterable<ItemStack> getArmorSlots();
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);
    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);
    public abstract HumanoidArm getMainArm();

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public void startUsingItem(InteractionHand hand) { usedItemHand = hand; }
    public InteractionHand getUsedItemHand() { return usedItemHand == null ? InteractionHand.MAIN_HAND : usedItemHand; }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * Heals without posting NeoForge's heal event, which in the game comes first and may cancel
     * the healing or change its amount.
     */
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR) + worn(ArmorItem::getDefense)); }
    /** What the worn armour items add, which the game keeps on the attributes as modifiers while they are worn. */
    private double worn(java.util.function.ToDoubleFunction<ArmorItem> part) {
        double sum = 0;
        for (ItemStack stack : getArmorSlots()) if (stack.getItem() instanceof ArmorItem armor) sum += part.applyAsDouble(armor);
        return sum;
    }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { absorptionAmount = Math.max(0f, amount); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    public boolean isBaby() { return false; }
    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    public boolean isFallFlying() { return getPose() == Pose.FALL_FLYING; }
    public boolean isAffectedByPotions() { return true; }
    public boolean attackable() { return true; }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && attackable(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override public boolean canBeCollidedWith() { return false; }
    protected void doPush(Entity entity) {}
    protected boolean shouldDropExperience() { return true; }
    /**
     * Only compares levels, so a wall between the two never blocks sight here, unlike the game,
     * which traces a ray through the blocks.
     */
    public boolean hasLineOfSight(Entity entity) { return entity.level() == level(); }
    public Brain<?> getBrain() { return brain; }

    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public LivingEntity getKillCredit() { return lastHurtByMob; }

    /**
     * Takes the damage off the health; at zero the entity dies. NeoForge hears of it first (and may cancel or change
     * the amount) and afterwards. Armour and toughness lower it first, by the game's formula, unless the damage bypasses armour.
     */
    @Override public boolean hurt(DamageSource source, float amount) {
        // Only armour lowers the damage here; unlike the game, there is no hurt cooldown, shield
        // block, Resistance effect, enchantment protection or absorption, so every hit in one tick
        // lands in full.
        if (isInvulnerableTo(source) || isDeadOrDying() || level().isClientSide) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        float original = amount;
        amount = incoming.getAmount();
        if (!source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue(), toughness = (float) (getAttributeValue(Attributes.ARMOR_TOUGHNESS) + worn(ArmorItem::getToughness));
            amount *= 1 - Math.min(Math.max(armor - amount / (2 + toughness / 4), armor * 0.2f), 20) / 25;
        }
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        setHealth(getHealth() - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, original, amount));
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (!(level() instanceof ServerLevel server)) return;
        // Custom death loot drops before the capture list is set, and no loot table is rolled;
        // NeoForge captures all death drops for its drops event, and the game also spawns
        // experience orbs, which this code never does.
        dropCustomDeathLoot(server, source, lastHurtByMob != null);
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        capturedDrops = drops;
        dropEquipment();
        capturedDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByMob != null)).isCanceled()) drops.forEach(server::addFreshEntity);
        if (this instanceof Player || lastHurtByMob instanceof Player) {
            NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, lastHurtByMob instanceof Player p ? p : null, getExperienceReward()));
        }
    }

    protected int getExperienceReward() { return 0; }

    /** While dying: where the items dropped go, handed to NeoForge's drops event (as NeoForge captures them). */
    protected java.util.List<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    protected void dropEquipment() {}

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}

    public void aiStep() {}

    @Override public void tick() {
        super.tick();
        aiStep();
        activeEffects.values().removeIf(e -> !e.tick());
    }

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    /**
     * Replaces the whole instance when the new one is stronger or longer, so a longer but weaker
     * effect displaces a stronger one, and no NeoForge effect events are posted; the game instead
     * merges the two, keeping the stronger and holding the longer one hidden.
     */
    public boolean addEffect(MobEffectInstance effect) {
        if (!isAffectedByPotions()) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null || effect.getAmplifier() > old.getAmplifier() || effect.getDuration() > old.getDuration()) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return false;
    }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }
}

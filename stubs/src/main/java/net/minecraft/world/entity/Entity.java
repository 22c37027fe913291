// Stand-in for Minecraft's Entity: only what this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements net.neoforged.neoforge.attachment.IAttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xOld;
    public double yOld;
    public double zOld;
    private boolean onGround = true;
    private int airSupply = 300;
    public int tickCount;
    public boolean hurtMarked;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowing;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean inWater;
    private int remainingFireTicks;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private final java.util.Map<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> attachments = new java.util.HashMap<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    /**
     * Only the previous position and the tick count change; Minecraft's base tick also runs
     * baseTick for fire, water, portals and the like, and updates yRotO and xRotO.
     */
    public void tick() { xOld = getX(); yOld = getY(); zOld = getZ(); tickCount++; }

    @SuppressWarnings("unchecked")
    @Override public <T> T getData(net.neoforged.neoforge.attachment.AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T setData(net.neoforged.neoforge.attachment.AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    /**
     * The same data objects end up held by both entities; NeoForge instead copies each one through
     * its type's copy handler.
     */
    protected void copyAttachmentsFrom(Entity that, boolean all) {
        that.attachments.forEach((type, data) -> { if (all || type.copiesOnDeath()) attachments.put(type, data); });
    }

    @Override public boolean hasData(net.neoforged.neoforge.attachment.AttachmentType<?> type) { return attachments.containsKey(type); }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockY() { return blockPosition().getY(); }
    public int getBlockZ() { return blockPosition().getZ(); }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + getBbHeight(), getZ() + w);
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    /**
     * Gives the body yaw, and setYHeadRot ignores its value; in Minecraft the base Entity answers
     * 0 and LivingEntity keeps a separate head yaw.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(xRot, yRot); }
    public Vec3 getLookAngle() { return getViewVector(1f); }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { position = pos; }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(Vec3 pos) { setPos(pos); }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * Moves this same object into the other level without clamping pitch; Minecraft's base Entity
     * instead creates a copy in the other level and removes this one, so changeDimension below
     * returns this rather than a new entity.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != this.level) {
            this.level.removeEntity(this);
            this.level = level;
            level.addFreshEntity(this);
        }
        moveTo(relative.contains(RelativeMovement.X) ? getX() + x : x,
                relative.contains(RelativeMovement.Y) ? getY() + y : y,
                relative.contains(RelativeMovement.Z) ? getZ() + z : z,
                relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot,
                relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot);
        return true;
    }

    public Entity changeDimension(DimensionTransition transition) {
        teleportTo(transition.newLevel(), transition.pos().x, transition.pos().y, transition.pos().z, Set.of(),
                transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }

    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean v) { silent = v; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public void setGlowingTag(boolean v) { glowing = v; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isInWater() { return inWater; }
    /**
     * Mirrors isInWater; Minecraft checks whether the eyes are inside water.
     */
    public boolean isUnderWater() { return inWater; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public boolean isSwimming() { return pose == Pose.SWIMMING; }
    public boolean isSpectator() { return false; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public boolean isOnFire() { return remainingFireTicks > 0; }

    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return passengers; }
    /** Gets on unless NeoForge's mount event is cancelled. */
    public boolean startRiding(Entity vehicle, boolean force) {
        // The force flag is ignored and an entity already riding is refused; Minecraft's version
        // dismounts it first and, without force, also asks canRide and canAddPassenger.
        if (vehicle == this || this.vehicle != null) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    /** Gets off unless NeoForge's (dismount) mount event is cancelled. */
    public void stopRiding() {
        if (vehicle == null || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) {
        removalReason = reason;
        stopRiding();
        if (level != null) level.removeEntity(this);
    }
    public void discard() { remove(RemovalReason.DISCARDED); }

    /**
     * Returns true whenever the source isn't blocked and marks nothing; Minecraft's base Entity
     * calls markHurt and returns false either way.
     */
    public boolean hurt(DamageSource source, float amount) { return !isInvulnerableTo(source); }
    /**
     * Lacks Minecraft's other cases: a creative player's damage still counts against an
     * invulnerable entity, and fire-immune or fall-immune types are not spared fire or fall
     * damage.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY); }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void sendSystemMessage(Component message) {}

    public SlotAccess getSlot(int slot) { return SlotAccess.NULL; }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition();
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        // Position and rotation go under X, Y, Z, Yaw and Pitch, motion is not kept and the custom
        // name is stored as plain text, where Minecraft writes Pos, Motion and Rotation lists and
        // the name as JSON.
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        tag.putBoolean("CustomNameVisible", customNameVisible);
        tag.putBoolean("Invisible", invisible);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putBoolean("Silent", silent);
        tag.putBoolean("NoGravity", noGravity);
        tag.putInt("Fire", remainingFireTicks);
        for (String t : tags) pos.add(net.minecraft.nbt.StringTag.valueOf(t));
        tag.put("Tags", pos);
        CompoundTag attached = new CompoundTag();
        attachments.forEach((type, data) -> {
            if (type.isSerializable()) attached.put(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString(),
                    ((net.neoforged.neoforge.common.util.INBTSerializable<?>) data).serializeNBT(registryAccess()));
        });
        if (!attached.isEmpty()) tag.put("neoforge:attachments", attached);
        addAdditionalSaveData(tag);
        return tag;
    }

    @SuppressWarnings("unchecked")
    public void load(CompoundTag tag) {
        if (tag.contains("X")) setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        if (tag.contains("Yaw")) setYRot(tag.getFloat("Yaw"));
        if (tag.contains("Pitch")) setXRot(tag.getFloat("Pitch"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        if (tag.contains("CustomNameVisible")) customNameVisible = tag.getBoolean("CustomNameVisible");
        if (tag.contains("Invisible")) invisible = tag.getBoolean("Invisible");
        if (tag.contains("Invulnerable")) invulnerable = tag.getBoolean("Invulnerable");
        if (tag.contains("Silent")) silent = tag.getBoolean("Silent");
        if (tag.contains("NoGravity")) noGravity = tag.getBoolean("NoGravity");
        if (tag.contains("Fire")) remainingFireTicks = tag.getInt("Fire");
        if (tag.contains("Tags")) {
            tags.clear();
            for (var t : tag.getList("Tags", net.minecraft.nbt.Tag.TAG_STRING)) tags.add(((net.minecraft.nbt.StringTag) t).getAsString());
        }
        CompoundTag attached = tag.getCompound("neoforge:attachments");
        for (String key : attached.getAllKeys()) {
            var type = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.get(net.minecraft.resources.ResourceLocation.parse(key));
            if (type == null || !type.isSerializable()) continue;
            Object data = type.createDefault();
            ((net.neoforged.neoforge.common.util.INBTSerializable<net.minecraft.nbt.Tag>) data).deserializeNBT(registryAccess(), attached.get(key));
            attachments.put(type, data);
        }
        readAdditionalSaveData(tag);
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }
}

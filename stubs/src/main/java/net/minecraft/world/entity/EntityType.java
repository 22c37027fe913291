// Stand-in for Minecraft's EntityType: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    /**
     * Every type here keeps the builder's default tracking range of 5, because no call sets one,
     * while the game gives most of these types their own range (for example 8 for zombies and 32
     * for players).
     */
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    /**
     * Zombie villagers, husks and drowned are all built with the plain Zombie constructor here, so
     * create gives a Zombie for them, unlike the game, which has a class of its own for each.
     */
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = register("zombie_villager", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Zombie> HUSK = register("husk", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Zombie> DROWNED = register("drowned", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6f, 1.95f));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display", Builder.<Display.ItemDisplay>of(Display.ItemDisplay::new, MobCategory.MISC).sized(0f, 0f));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", Builder.<Display.TextDisplay>of(Display.TextDisplay::new, MobCategory.MISC).sized(0f, 0f));
    public static final EntityType<Interaction> INTERACTION = register("interaction", Builder.<Interaction>of(Interaction::new, MobCategory.MISC).sized(0f, 0f));
    public static final EntityType<net.minecraft.world.entity.projectile.Snowball> SNOWBALL = register("snowball",
            Builder.<net.minecraft.world.entity.projectile.Snowball>of(net.minecraft.world.entity.projectile.Snowball::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            register("player", Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final boolean fireImmune;
    private Class<?> baseClass;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, int clientTrackingRange, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.build(name);
        BuiltInRegistries.ENTITY_TYPE.add(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    /** A new entity of this type in the level, or null for types that cannot be made that way. */
    public T create(Level level) {
        T entity = factory.create(this, level);
        if (entity != null && baseClass == null) baseClass = entity.getClass();
        return entity;
    }

    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public boolean fireImmune() { return fireImmune; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @SuppressWarnings("unchecked")
    @Override public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }

    /**
     * Reports the class of the first entity this type created, or Entity before any was created,
     * unlike the game's EntityType, which always reports Entity.
     */
    @SuppressWarnings("unchecked")
    @Override public Class<? extends Entity> getBaseClass() { return (Class<? extends Entity>) (baseClass == null ? Entity.class : baseClass); }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity_type" : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f;
        private float height = 1.8f;
        private int clientTrackingRange = 5;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, width, height, clientTrackingRange, fireImmune);
        }
    }
}

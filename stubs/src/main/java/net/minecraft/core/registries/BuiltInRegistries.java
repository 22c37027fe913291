// Stand-in for Minecraft's BuiltInRegistries: only what this project calls.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    /**
     * There is no default id here, so an unknown entity type id gives null, while Minecraft's
     * entity type registry falls back to pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = create(Registries.VILLAGER_PROFESSION, "none");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null);

    static {
        // Each profession here holds only its name, while Minecraft's also carry work-station and
        // sound data.
        for (String p : new String[] {"none", "armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman", "fletcher",
                "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith", "weaponsmith"}) {
            VILLAGER_PROFESSION.add(ResourceLocation.withDefaultNamespace(p), new VillagerProfession(p));
        }
        // The vanilla content registers itself when its holder classes load.
        touch(net.minecraft.world.level.block.Blocks.AIR, net.minecraft.world.item.Items.AIR, EntityType.ZOMBIE,
                net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED, net.minecraft.sounds.SoundEvents.GENERIC_DRINK,
                net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, net.minecraft.core.component.DataComponents.DAMAGE,
                net.minecraft.core.particles.ParticleTypes.SMOKE);
    }

    private BuiltInRegistries() {}

    private static void touch(Object... loaded) {}

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultId) {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        REGISTRIES.put(key.location(), registry);
        return registry;
    }

    /** Registries made outside this class (NeoForge's, the mod's) join the lookup here. */
    public static <T> Registry<T> createRegistry(ResourceKey<? extends Registry<T>> key) {
        return create(key, null);
    }

    /** The registry with that key, made on first use for data-driven registries. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<? extends T>> key) {
        // Any key not yet known makes and stores a new empty registry in this stub, while
        // Minecraft's registry lookup answers nothing for an unknown key.
        return (Registry<T>) REGISTRIES.computeIfAbsent(key.location(), k -> new Registry<>((ResourceKey) key, null));
    }
}

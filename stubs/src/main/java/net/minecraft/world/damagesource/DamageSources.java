// Stand-in for Minecraft's DamageSources: only what this project calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Map<String, Holder.Reference<DamageType>> TYPES = new ConcurrentHashMap<>();

    private static Holder<DamageType> type(String name, TagKey<DamageType>... tags) {
        // Holders are shared statically by name, so the first call's tags stick: source(key) for
        // fall before fall() leaves fall untagged. Minecraft instead looks each key up in the
        // level's registry, with tags from data packs.
        return TYPES.computeIfAbsent(name, n -> {
            Holder.Reference<DamageType> h = new Holder.Reference<>(
                    ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(n)), new DamageType(n));
            for (TagKey<DamageType> t : tags) h.tags().add(t);
            return h;
        });
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(type(key.location().getPath())); }
    public DamageSource generic() { return new DamageSource(type("generic", DamageTypeTags.BYPASSES_ARMOR)); }
    public DamageSource starve() { return new DamageSource(type("starve", DamageTypeTags.BYPASSES_ARMOR)); }
    public DamageSource cactus() { return new DamageSource(type("cactus")); }
    public DamageSource fall() { return new DamageSource(type("fall", DamageTypeTags.IS_FALL, DamageTypeTags.BYPASSES_ARMOR)); }
    public DamageSource magic() { return new DamageSource(type("magic", DamageTypeTags.BYPASSES_ARMOR)); }
    public DamageSource genericKill() {
        return new DamageSource(type("generic_kill", DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_INVULNERABILITY));
    }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(type("mob_attack"), mob, mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource(type("player_attack"), player, player); }
    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource(type("explosion", DamageTypeTags.IS_EXPLOSION), direct, causing);
    }
}

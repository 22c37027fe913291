// Stand-in for Minecraft's ParticleTypes: only what this project calls.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType CRIT = register("crit");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType LAVA = register("lava");
    public static final SimpleParticleType WAX_ON = register("wax_on");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke");

    private ParticleTypes() {}

    private static SimpleParticleType register(String name) {
        // Each type gets false for the limiter flag, while Minecraft gives true to some, wax_on
        // and campfire_cosy_smoke among them.
        SimpleParticleType type = new SimpleParticleType(false);
        BuiltInRegistries.PARTICLE_TYPE.add(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }
}

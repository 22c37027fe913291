/*
 * Gives each KubeJS source/flowing fluid pair one shared Forge fluid type and registers that type
 * under the source fluid's ID. It listens on the mod event bus at lowest priority. The fluids
 * event binds the source's fluid type onto both fluids through the RegisteredFluidTypeHolder hook.
 * The fluid types event binds again and then registers each bound type. Both steps expect the
 * fluids to be in the fluid registry already, and they throw IllegalStateException on any mismatch
 * rather than continue half-registered.
 */
package com.weldaza.tsmodify.kubejs.fluid;

import dev.latvian.mods.kubejs.fluid.FluidBuilder;
import dev.latvian.mods.kubejs.registry.BuilderBase;
import dev.latvian.mods.kubejs.registry.RegistryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "tsmodify", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KubeJSFluidTypeRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("TS Modify");

    private KubeJSFluidTypeRegistry() {
    }

    /**
     * Lowest priority runs this after the higher-priority listeners of each registry event, so the
     * fluids they register are visible to the ID checks below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegister(RegisterEvent event) {
        if (event.getRegistryKey().equals(ForgeRegistries.Keys.FLUIDS)) {
            bindSharedFluidTypes();
        } else if (event.getRegistryKey().equals(ForgeRegistries.Keys.FLUID_TYPES)) {
            registerFluidTypes(event);
        }
    }

    static List<FluidBuilder> findSourceBuilders(Iterable<? extends BuilderBase<?>> builders) {
        List<FluidBuilder> sourceBuilders = new ArrayList<>();

        for (var builder : builders) {
            // Dummy builders are skipped, and because the type check comes first the cast below
            // cannot fail.
            if (isSourceBuilderType(builder.getClass(), builder.dummyBuilder)) {
                sourceBuilders.add((FluidBuilder) builder);
            }
        }

        // Returns an unmodifiable copy.
        return List.copyOf(sourceBuilders);
    }

    static boolean isSourceBuilderType(Class<?> builderType, boolean dummyBuilder) {
        return FluidBuilder.class.isAssignableFrom(builderType) && !dummyBuilder;
    }

    private static void bindSharedFluidTypes() {
        int bound = 0;

        for (var builder : findSourceBuilders(RegistryInfo.FLUID.objects.values())) {
            // A null result means neither fluid of the pair exists yet, so that builder is skipped
            // and not counted.
            if (bindSharedFluidType(builder) != null) {
                bound++;
            }
        }

        if (bound > 0) {
            LOGGER.debug("Bound {} KubeJS source/flowing fluid pair(s) to shared Forge fluid types", bound);
        }
    }

    private static void registerFluidTypes(RegisterEvent event) {
        IForgeRegistry<FluidType> registry = event.getForgeRegistry();
        // The lookups below need the live registry, so a missing one is a hard failure.
        if (registry == null) {
            throw new IllegalStateException("Forge fluid type RegisterEvent did not expose a Forge registry");
        }

        int registered = 0;
        for (var builder : findSourceBuilders(RegistryInfo.FLUID.objects.values())) {
            var fluidType = bindSharedFluidType(builder);
            if (fluidType == null) {
                continue;
            }

            var existingType = registry.getValue(builder.id);
            // An ID held by a different fluid type is an error; the same type already present is
            // accepted and only checked again.
            if (existingType != null && existingType != fluidType) {
                throw new IllegalStateException("Cannot register KubeJS fluid type '" + builder.id
                        + "': that Forge fluid type ID is already occupied");
            }

            if (existingType == null) {
                event.register(ForgeRegistries.Keys.FLUID_TYPES, builder.id, () -> fluidType);
                registered++;
            }

            // Checks both directions after registering: the ID must map to this exact instance,
            // and the instance must map back to the source fluid's ID.
            if (registry.getValue(builder.id) != fluidType || !builder.id.equals(registry.getKey(fluidType))) {
                throw new IllegalStateException("Forge did not retain KubeJS fluid type '" + builder.id
                        + "' under its source fluid ID");
            }
        }

        if (registered > 0) {
            LOGGER.info("Registered {} KubeJS fluid type(s) in {}", registered, ForgeRegistries.Keys.FLUID_TYPES.m_135782_());
        }
    }

    private static FluidType bindSharedFluidType(FluidBuilder builder) {
        var source = builder.get();
        var flowing = builder.flowingFluid.get();

        // Both null means the pair has not been created yet; exactly one null means a
        // half-registered pair and fails.
        if (source == null && flowing == null) {
            return null;
        }
        if (source == null || flowing == null) {
            throw new IllegalStateException("KubeJS fluid pair '" + builder.id
                    + "' was only partially registered before Forge fluid types");
        }

        // Each fluid must already be registered under its own builder ID before any type is
        // shared.
        requireRegisteredFluid(builder.id, source);
        requireRegisteredFluid(builder.flowingFluid.id, flowing);

        var fluidType = Objects.requireNonNull(
                source.getFluidType(),
                () -> "KubeJS source fluid '" + builder.id + "' returned a null Forge fluid type");

        var sourceHolder = requireHolder(builder.id, source);
        var flowingHolder = requireHolder(builder.flowingFluid.id, flowing);
        // The source's type is stored on both fluids, so the flowing fluid reports the very same
        // instance.
        sourceHolder.tsmodify$setRegisteredFluidType(fluidType);
        flowingHolder.tsmodify$setRegisteredFluidType(fluidType);

        // Reads both fluids again to confirm that getFluidType now returns the stored type.
        if (source.getFluidType() != fluidType || flowing.getFluidType() != fluidType) {
            throw new IllegalStateException("KubeJS fluid pair '" + builder.id
                    + "' did not retain TS Modify's shared registered fluid type");
        }

        return fluidType;
    }

    private static void requireRegisteredFluid(ResourceLocation expectedId, FlowingFluid fluid) {
        var actualId = ForgeRegistries.FLUIDS.getKey(fluid);
        if (!expectedId.equals(actualId)) {
            throw new IllegalStateException("KubeJS fluid '" + expectedId
                    + "' was not available in minecraft:fluid before Forge fluid types (actual ID: " + actualId + ")");
        }
    }

    private static RegisteredFluidTypeHolder requireHolder(ResourceLocation id, FlowingFluid fluid) {
        if (fluid instanceof RegisteredFluidTypeHolder holder) {
            return holder;
        }

        throw new IllegalStateException("KubeJS fluid '" + id
                + "' does not expose TS Modify's registered fluid type hook; ArchitecturyFlowingFluidMixin was not applied");
    }
}

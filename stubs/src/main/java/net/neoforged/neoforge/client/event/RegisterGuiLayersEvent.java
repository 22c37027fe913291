// Stand-in for NeoForge's RegisterGuiLayersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the HUD layers mods add, in drawing order: [layers] runs bottom to top. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** One named layer. */
    public record Layer(ResourceLocation name, LayeredDraw.Layer layer) {}

    public final List<Layer> layers = new ArrayList<>();

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(0, new Layer(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new Layer(id, layer));
    }
}

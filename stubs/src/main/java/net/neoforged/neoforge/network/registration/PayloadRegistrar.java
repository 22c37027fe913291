// Stand-in for NeoForge's PayloadRegistrar: only what this project calls.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Collects the payload types of one network version with their codecs and handlers. */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {}

    private final String version;
    private final Map<ResourceLocation, Registration<?>> registrations = new LinkedHashMap<>();

    public PayloadRegistrar(String version) { this.version = version; }

    public String version() { return version; }
    public Map<ResourceLocation, Registration<?>> registrations() { return registrations; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, false));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        if (registrations.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalArgumentException("Duplicate payload registration for " + registration.type().id());
        }
        return this;
    }
}

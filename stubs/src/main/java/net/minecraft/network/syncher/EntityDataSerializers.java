// Stand-in for Minecraft's EntityDataSerializers: only what this project calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;

/**
 * These serializers only copy values, whereas Minecraft's also carry a stream codec for sending
 * values to clients.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = v -> v;
    public static final EntityDataSerializer<Integer> INT = v -> v;
    public static final EntityDataSerializer<Boolean> BOOLEAN = v -> v;
    public static final EntityDataSerializer<Float> FLOAT = v -> v;
    public static final EntityDataSerializer<String> STRING = v -> v;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = ItemStack::copy;
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = v -> v;

    private EntityDataSerializers() {}
}

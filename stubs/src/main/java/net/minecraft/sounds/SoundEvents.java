// Stand-in for Minecraft's SoundEvents: only what this project calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ANVIL_USE = register("block.anvil.use");
    public static final Holder<SoundEvent> ARMOR_EQUIP_IRON = holder("item.armor.equip_iron");
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = holder("item.armor.equip_leather");
    public static final SoundEvent BLAZE_SHOOT = register("entity.blaze.shoot");
    public static final SoundEvent BREWING_STAND_BREW = register("block.brewing_stand.brew");
    public static final SoundEvent BUCKET_FILL = register("item.bucket.fill");
    public static final Holder<SoundEvent> CROSSBOW_LOADING_END = holder("item.crossbow.loading_end");
    public static final Holder<SoundEvent> CROSSBOW_LOADING_START = holder("item.crossbow.loading_start");
    public static final SoundEvent FENCE_GATE_CLOSE = register("block.fence_gate.close");
    public static final SoundEvent FENCE_GATE_OPEN = register("block.fence_gate.open");
    public static final SoundEvent FIRECHARGE_USE = register("item.firecharge.use");
    public static final SoundEvent FIRE_AMBIENT = register("block.fire.ambient");
    public static final SoundEvent FIRE_EXTINGUISH = register("block.fire.extinguish");
    public static final SoundEvent GENERIC_DRINK = register("entity.generic.drink");
    public static final SoundEvent GENERIC_EAT = register("entity.generic.eat");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("entity.generic.explode");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("block.iron_trapdoor.close");
    public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = register("entity.item_frame.remove_item");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = holder("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = holder("block.note_block.bit");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = holder("block.note_block.pling");
    public static final SoundEvent SHIELD_BREAK = register("item.shield.break");
    public static final SoundEvent SPYGLASS_STOP_USING = register("item.spyglass.stop_using");
    public static final SoundEvent SPYGLASS_USE = register("item.spyglass.use");
    public static final SoundEvent SWEET_BERRY_BUSH_PLACE = register("block.sweet_berry_bush.place");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete");
    public static final SoundEvent VILLAGER_YES = register("entity.villager.yes");

    private SoundEvents() {}

    private static SoundEvent register(String name) { return holder(name).value(); }

    private static Holder.Reference<SoundEvent> holder(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}

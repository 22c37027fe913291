// Stand-in for Minecraft's ArmorItem: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Holder<ArmorMaterial> getMaterial() { return material; }
    public Type getType() { return type; }
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    public int getDefense() { return material.value().getDefense(type); }
    public float getToughness() { return material.value().toughness(); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11), CHESTPLATE(EquipmentSlot.CHEST, 16), LEGGINGS(EquipmentSlot.LEGS, 15),
        BOOTS(EquipmentSlot.FEET, 13), BODY(EquipmentSlot.BODY, 16);

        private final EquipmentSlot slot;
        private final int unitDurability;

        Type(EquipmentSlot slot, int unitDurability) {
            this.slot = slot;
            this.unitDurability = unitDurability;
        }

        public EquipmentSlot getSlot() { return slot; }
        public int getDurability(int multiplier) { return unitDurability * multiplier; }
        public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}

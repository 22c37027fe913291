// Stand-in for Minecraft's TieredItem: only what this project calls.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(properties.durabilityIfAbsent(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() { return tier; }
}

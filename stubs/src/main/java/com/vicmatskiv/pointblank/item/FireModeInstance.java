// Stand-in for Point Blank's FireModeInstance: only what this project calls.
package com.vicmatskiv.pointblank.item;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/** One fire mode of a gun: its name, how it fires, its rate and damage, and the ammo items it takes. */
public final class FireModeInstance {
    public enum Type { SINGLE, BURST, AUTOMATIC }

    private final Component displayName;
    private final Type type;
    private final int rpm;
    private final float damage;
    private final List<Item> actualAmmo;

    public FireModeInstance(Component displayName, Type type, int rpm, float damage, List<Item> actualAmmo) {
        this.displayName = displayName;
        this.type = type;
        this.rpm = rpm;
        this.damage = damage;
        this.actualAmmo = actualAmmo;
    }

    public Component getDisplayName() { return displayName; }
    public Type getType() { return type; }
    public int getRpm() { return rpm; }
    public float getDamage() { return damage; }
    public List<Item> getActualAmmo() { return actualAmmo; }
}

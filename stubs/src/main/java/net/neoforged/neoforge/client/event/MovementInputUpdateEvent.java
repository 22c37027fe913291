// Stand-in for NeoForge's MovementInputUpdateEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** The local player's movement input was read from the keys; listeners may change it. */
public class MovementInputUpdateEvent extends Event {
    private final Player player;
    private final Input input;

    public MovementInputUpdateEvent(Player player, Input input) {
        this.player = player;
        this.input = input;
    }

    public Player getEntity() { return player; }
    public Input getInput() { return input; }
}

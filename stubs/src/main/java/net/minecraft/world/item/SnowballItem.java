// Stand-in for Minecraft's SnowballItem: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;

public class SnowballItem extends Item {
    public SnowballItem(Properties properties) { super(properties); }

    /** Throws one: a snowball entity carrying the item leaves the thrower's eyes. */
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            // Unlike Minecraft, no launch velocity, sound or stat is set.
            Snowball snowball = new Snowball(level, player);
            snowball.setItem(stack);
            level.addFreshEntity(snowball);
        }
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}

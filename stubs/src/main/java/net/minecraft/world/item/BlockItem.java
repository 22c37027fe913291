// Stand-in for Minecraft's BlockItem: only what this project calls.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.world.level.block.Block;

/**
 * Unlike the game's BlockItem, this stub never places its block.
 */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) { blockToItemMap.put(block, item); }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }
}

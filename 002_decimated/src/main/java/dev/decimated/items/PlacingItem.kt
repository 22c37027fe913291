package dev.decimated.items

import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block

/** A BlockItem that places its block but stays out of the block -> Item map, and keeps its own item translation key instead of the block's. */
class PlacingItem(block: Block, properties: Properties) : BlockItem(block, properties) {
    override fun registerBlocks(blockToItemMap: MutableMap<Block, Item>, item: Item) {
        // Left empty so the block keeps whatever item it is mapped to elsewhere.
    }

    /**
     * This uses the item's own registry-based key rather than the block's key that BlockItem would
     * give.
     */
    override fun getDescriptionId(): String = getOrCreateDescriptionId()
}

// Stand-in for Minecraft's BlockState: a block and, for a chest, its type.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockState(Block block, ChestType chestType) {
    public Block getBlock() {
        return block;
    }

    public boolean hasProperty(Property<?> property) {
        return property == ChestBlock.TYPE && chestType != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        if (!hasProperty(property)) {
            throw new IllegalArgumentException("No property " + property.name() + " on " + block);
        }
        return (T) chestType;
    }

    /**
     * The property argument is ignored, so any block takes the value, where Minecraft throws for a
     * property the block lacks.
     */
    public BlockState setValue(Property<ChestType> property, ChestType value) {
        return new BlockState(block, value);
    }

    public MenuProvider getMenuProvider(Level level, BlockPos position) {
        return block.hasMenu() ? block : null;
    }
}

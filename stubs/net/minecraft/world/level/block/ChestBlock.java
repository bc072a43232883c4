// Stand-in for Minecraft's ChestBlock: a left half has its neighbour to the east, a right half to the west.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

public final class ChestBlock extends Block {
    public static final Property<ChestType> TYPE = new Property<>("type");

    public ChestBlock() {
        super(true);
    }

    @Override
    public BlockState defaultBlockState() {
        return new BlockState(this, ChestType.SINGLE);
    }

    public static Direction getConnectedDirection(BlockState state) {
        return state.getValue(TYPE) == ChestType.LEFT ? Direction.EAST : Direction.WEST;
    }
}

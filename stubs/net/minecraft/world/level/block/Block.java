// Stand-in for Minecraft's Block: a block kind, with a menu or without.
package net.minecraft.world.level.block;

import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements MenuProvider {
    private final boolean hasMenu;

    public Block(boolean hasMenu) {
        this.hasMenu = hasMenu;
    }

    public boolean hasMenu() {
        return hasMenu;
    }

    public BlockState defaultBlockState() {
        // A new state per call; Minecraft returns one cached state.
        return new BlockState(this, null);
    }
}

// Stand-in for Minecraft's Level: the blocks that the host placed and the game time.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    private static final BlockState AIR = new Block(false).defaultBlockState();

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private long gameTime;

    public BlockState getBlockState(BlockPos position) {
        return blocks.getOrDefault(position, AIR);
    }

    public void setBlock(BlockPos position, BlockState state) {
        blocks.put(position, state);
    }

    /**
     * Always true here, while Minecraft gives false where the chunk is not loaded.
     */
    public boolean hasChunkAt(BlockPos position) {
        return true;
    }

    /**
     * Always the overworld.
     */
    public Identifier dimension() {
        return Identifier.fromNamespaceAndPath("minecraft", "overworld");
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}

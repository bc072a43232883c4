// Stand-in for Minecraft's EnderChestBlock.
package net.minecraft.world.level.block;

public final class EnderChestBlock extends Block {
    public EnderChestBlock() {
        super(true);
    }
}

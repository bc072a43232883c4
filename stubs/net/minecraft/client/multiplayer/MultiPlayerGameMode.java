// Stand-in for Minecraft's MultiPlayerGameMode: sends the player's actions; the server's answers come as slot updates.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    /** Sends a menu click; nothing changes until the server's slot updates arrive. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
    }

    /** Uses the block aimed at: a block with a menu takes the action. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return player.level().getBlockState(hit.getBlockPos()).getMenuProvider(player.level(), hit.getBlockPos()) != null
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}

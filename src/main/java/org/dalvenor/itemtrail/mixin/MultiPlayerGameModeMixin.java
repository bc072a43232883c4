/*
 * Captures two kinds of client intent before the server answers. Each container click is recorded
 * with the clicked slot's role and source slots, as classified from the open menu. Each successful
 * use of an item on a block that offers a menu is remembered so it can later be paired with a menu
 * id. Any other block use clears that pending interaction.
 */
package org.dalvenor.itemtrail.mixin;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.dalvenor.itemtrail.client.observation.ClickIntentBridge;
import org.dalvenor.itemtrail.client.observation.MenuSlotEvidence;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
abstract class MultiPlayerGameModeMixin {
    @Inject(method = "handleContainerInput", at = @At("HEAD"))
    private void itemtrail$recordClickIntent(int containerId,
                                             int slot,
                                             int button,
                                             ContainerInput clickType,
                                             Player player,
                                             CallbackInfo callbackInfo) {
        // Injected at HEAD, so classification reads the open menu before the vanilla handler
        // changes any slot, reflecting what the player clicked on.
        MenuSlotEvidence.Result evidence = MenuSlotEvidence.classify(player.containerMenu, slot);
        ClickIntentBridge.record(
                containerId,
                slot,
                button,
                clickType.name(),
                evidence.role(),
                evidence.sourceSlots());
    }

    /**
     * Runs at RETURN so the interaction result is known; require = 0 lets loading continue if this
     * injection point is not found.
     */
    @Inject(method = "useItemOn", at = @At("RETURN"), require = 0)
    private void itemtrail$recordBlockInteraction(LocalPlayer player,
                                                  InteractionHand hand,
                                                  BlockHitResult hit,
                                                  CallbackInfoReturnable<InteractionResult> callbackInfo) {
        InteractionResult result = callbackInfo.getReturnValue();
        Level level = player.level();
        // True only when the targeted block state yields a menu provider at that position.
        boolean hasVanillaMenuProvider = level.getBlockState(hit.getBlockPos())
                .getMenuProvider(level, hit.getBlockPos()) != null;
        // Only an action that was consumed on a menu-providing block is kept; a null result or any
        // other outcome goes to the else branch.
        if (result != null && result.consumesAction() && hasVanillaMenuProvider) {
            ClickIntentBridge.recordBlockInteraction(hit.getBlockPos());
        } else {
            // Clearing here keeps a stale interaction from being tied to a menu opened later for
            // an unrelated reason.
            ClickIntentBridge.clearPendingBlockInteraction();
        }
    }
}

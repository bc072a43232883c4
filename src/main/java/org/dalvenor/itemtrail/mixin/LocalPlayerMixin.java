/*
 * Records a throw intent when the local player drops the held item. It maps the selected hotbar
 * slot to that slot's index in the open menu, so the record uses the same slot numbering as
 * container clicks.
 */
package org.dalvenor.itemtrail.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.Slot;

import org.dalvenor.itemtrail.client.observation.ClickIntentBridge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
abstract class LocalPlayerMixin {
    @Inject(method = "drop", at = @At("HEAD"))
    private void itemtrail$recordWorldDrop(boolean entireStack,
                                           CallbackInfoReturnable<Boolean> callbackInfo) {
        LocalPlayer player = (LocalPlayer) (Object) this;
        int selectedSlot = player.getInventory().getSelectedSlot();

        // Menu indices differ from inventory indices, so this finds the menu slot backed by the
        // player's own inventory at the selected index.
        for (int menuIndex = 0; menuIndex < player.containerMenu.slots.size(); menuIndex++) {
            Slot slot = player.containerMenu.slots.get(menuIndex);
            if (slot.container == player.getInventory() && slot.getContainerSlot() == selectedSlot) {
                // The button position gets 1 for a whole-stack drop and 0 for a single item; if no
                // slot matches, nothing is recorded.
                ClickIntentBridge.record(
                        player.containerMenu.containerId,
                        menuIndex,
                        entireStack ? 1 : 0,
                        "THROW");
                return;
            }
        }
    }
}

/*
 * Hooks the client's handling of the open-screen packet so that, before the vanilla handler runs,
 * any pending block interaction is tied to the container id the server assigned to the new menu.
 */
package org.dalvenor.itemtrail.mixin;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

import org.dalvenor.itemtrail.client.observation.ClickIntentBridge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {
    @Inject(method = "handleOpenScreen", at = @At("HEAD"))
    private void itemtrail$associateBlockInteraction(
            ClientboundOpenScreenPacket packet, CallbackInfo callbackInfo) {
        ClickIntentBridge.associateBlockInteractionWithMenu(packet.getContainerId());
    }
}

// Stand-in for Minecraft's LocalPlayer: the player of this client.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level) {
        super(level);
    }

    /** Asks the server to drop from the selected hotbar slot; its slot update follows. */
    public boolean drop(boolean entireStack) {
        return !getInventory().getItem(getInventory().getSelectedSlot()).isEmpty();
    }
}

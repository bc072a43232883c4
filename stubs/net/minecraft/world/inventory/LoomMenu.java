// Stand-in for Minecraft's LoomMenu: 0 banner, 1 dye, 2 pattern, 3 result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class LoomMenu extends AbstractContainerMenu {
    public LoomMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 4);
    }

    public Slot getBannerSlot() {
        return getSlot(0);
    }

    public Slot getResultSlot() {
        return getSlot(3);
    }
}

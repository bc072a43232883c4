// Stand-in for Minecraft's StonecutterMenu: 0 input, 1 result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class StonecutterMenu extends AbstractContainerMenu {
    public StonecutterMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 2);
    }
}

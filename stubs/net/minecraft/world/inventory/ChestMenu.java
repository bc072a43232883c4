// Stand-in for Minecraft's ChestMenu: chests, barrels, shulker boxes and ender chests.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory inventory, int rows) {
        super(containerId, inventory, rows * 9);
    }
}

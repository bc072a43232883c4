// Stand-in for Minecraft's GrindstoneMenu: 0 input, 1 addition, 2 result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class GrindstoneMenu extends AbstractContainerMenu {
    public GrindstoneMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 3);
    }
}

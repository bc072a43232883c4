// Stand-in for Minecraft's CraftingMenu: 0 result, 1-9 grid.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public final class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 10);
    }

    @Override
    protected Slot ownSlot(Container container, int index) {
        return index == 0 ? new ResultSlot(container, index) : super.ownSlot(container, index);
    }
}

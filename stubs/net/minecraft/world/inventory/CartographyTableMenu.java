// Stand-in for Minecraft's CartographyTableMenu: 0 map, 1 addition, 2 result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class CartographyTableMenu extends AbstractContainerMenu {
    public CartographyTableMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 3);
    }
}

// Stand-in for Minecraft's creative inventory: only its item picker menu, whose own slots are the catalog.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class CreativeModeInventoryScreen {
    private CreativeModeInventoryScreen() {
    }

    public static final class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu(int containerId, Inventory inventory) {
            super(containerId, inventory, 45);
        }
    }
}

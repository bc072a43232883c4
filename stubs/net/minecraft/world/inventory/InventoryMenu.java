// Stand-in for Minecraft's InventoryMenu: 0 craft result, 1-4 grid, 5-8 armour, 9-35 main, 36-44 hotbar, 45 offhand.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public final class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        // Result and grid share one container here; Minecraft gives the result its own.
        SimpleContainer crafting = new SimpleContainer(5);
        slots.add(new ResultSlot(crafting, 0));
        for (int index = 1; index <= 4; index++) {
            slots.add(new Slot(crafting, index));
        }
        for (int index = 39; index >= 36; index--) {
            slots.add(new Slot(inventory, index));
        }
        for (int index = 9; index < 36; index++) {
            slots.add(new Slot(inventory, index));
        }
        for (int index = 0; index < 9; index++) {
            slots.add(new Slot(inventory, index));
        }
        slots.add(new Slot(inventory, 40));
    }
}

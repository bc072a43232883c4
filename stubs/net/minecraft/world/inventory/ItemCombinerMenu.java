// Stand-in for Minecraft's ItemCombinerMenu: input slots, then the result slot.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    private final int resultSlot;

    protected ItemCombinerMenu(int containerId, Inventory inventory, int inputSlots) {
        super(containerId, inventory, inputSlots + 1);
        this.resultSlot = inputSlots;
    }

    public int getResultSlot() {
        return resultSlot;
    }
}

// Stand-in for Minecraft's Inventory: 0-8 hotbar, 9-35 main, 36-39 feet to head, 40 offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public final class Inventory extends SimpleContainer {
    private int selectedSlot;

    public Inventory() {
        super(41);
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public void setSelectedSlot(int selectedSlot) {
        this.selectedSlot = selectedSlot;
    }
}

// Stand-in for Minecraft's ResultSlot: the crafting result.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ResultSlot extends Slot {
    public ResultSlot(Container container, int slot) {
        super(container, slot);
    }
}

// Stand-in for Minecraft's MerchantResultSlot: the trade result.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class MerchantResultSlot extends Slot {
    public MerchantResultSlot(Container container, int slot) {
        super(container, slot);
    }
}

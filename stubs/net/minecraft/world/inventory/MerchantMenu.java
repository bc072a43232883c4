// Stand-in for Minecraft's MerchantMenu: 0-1 payment, 2 result.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public final class MerchantMenu extends AbstractContainerMenu {
    public MerchantMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 3);
    }

    @Override
    protected Slot ownSlot(Container container, int index) {
        return index == 2 ? new MerchantResultSlot(container, index) : super.ownSlot(container, index);
    }
}

// Stand-in for Minecraft's AbstractContainerMenu: its own slots first, then 27 main and 9 hotbar slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Minecraft menus add their slots in each subclass through addSlot; this stub adds its own slots,
 * then inventory 9 to 35, then 0 to 8.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected AbstractContainerMenu(int containerId, Inventory inventory, int ownSlots) {
        this(containerId);
        Container own = new SimpleContainer(ownSlots);
        for (int index = 0; index < ownSlots; index++) {
            slots.add(ownSlot(own, index));
        }
        for (int index = 9; index < 36; index++) {
            slots.add(new Slot(inventory, index));
        }
        for (int index = 0; index < 9; index++) {
            slots.add(new Slot(inventory, index));
        }
    }

    /** The slot for one of the menu's own stacks. */
    protected Slot ownSlot(Container container, int index) {
        return new Slot(container, index);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }
}

// Stand-in for Minecraft's AnvilMenu: 0 item, 1 addition, 2 result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class AnvilMenu extends ItemCombinerMenu {
    public AnvilMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 2);
    }
}

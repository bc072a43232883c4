// Stand-in for Minecraft's SmithingMenu: 0 template, 1 base, 2 addition, 3 result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class SmithingMenu extends ItemCombinerMenu {
    public SmithingMenu(int containerId, Inventory inventory) {
        super(containerId, inventory, 3);
    }
}

// Stand-in for Minecraft's open-screen packet: the new container id and the menu to build for it.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class ClientboundOpenScreenPacket {
    private final int containerId;
    private final BiFunction<Integer, Inventory, AbstractContainerMenu> menuType;

    public ClientboundOpenScreenPacket(int containerId, BiFunction<Integer, Inventory, AbstractContainerMenu> menuType) {
        this.containerId = containerId;
        this.menuType = menuType;
    }

    public int getContainerId() {
        return containerId;
    }

    public AbstractContainerMenu createMenu(Inventory inventory) {
        return menuType.apply(containerId, inventory);
    }
}

// Stand-in for Minecraft's ClientPacketListener: handles the packets that the host delivers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        // Only the player's menu is set here; the game also opens the screen that matches the
        // menu.
        minecraft.player.containerMenu = packet.createMenu(minecraft.player.getInventory());
    }
}

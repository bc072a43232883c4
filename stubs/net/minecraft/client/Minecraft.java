// Stand-in for Minecraft's client: the game folder, the player, the level, the connection and the open screen.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.Level;

public final class Minecraft {
    /** The GUI-scaled window size that screens are laid out in. */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    /**
     * The user name is always Player here, whereas the game takes the player's name from its
     * launch settings.
     */
    private final User user = new User("Player");
    public LocalPlayer player;
    public Level level;
    public Screen screen;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Enters a level through a connection; a singleplayer world also has its integrated server. */
    public void join(ClientPacketListener connection, IntegratedServer singleplayerServer) {
        this.connection = connection;
        this.singleplayerServer = singleplayerServer;
        this.level = new Level();
        this.player = new LocalPlayer(level);
    }

    public void leave() {
        connection = null;
        singleplayerServer = null;
        level = null;
        player = null;
        setScreen(null);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            // Every screen is laid out in a fixed 640 by 360 area here, whereas the game passes
            // the GUI-scaled size of its window.
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}

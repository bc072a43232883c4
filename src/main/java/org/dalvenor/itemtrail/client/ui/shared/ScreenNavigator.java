package org.dalvenor.itemtrail.client.ui.shared;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Opens the mod's screens through the game's own screen slot.
 */
public final class ScreenNavigator {

    private ScreenNavigator() {
    }

    public static void open(Minecraft client, Screen screen) {
        client.setScreen(screen);
    }

    public static Screen currentScreen(Minecraft client) {
        return client.screen;
    }
}

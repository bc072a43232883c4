// Stand-in for Minecraft's Font: every character is 6 pixels wide.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    private static final int CHARACTER_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHARACTER_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int width) {
        // Width 20 keeps 3 characters; the game measures each glyph's own width instead.
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHARACTER_WIDTH)));
    }
}

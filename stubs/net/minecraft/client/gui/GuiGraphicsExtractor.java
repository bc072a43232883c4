// Stand-in for Minecraft's GuiGraphicsExtractor: records the text, item icons and tooltip drawn, one line each.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();
    private String tooltip;

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        lines.add(x + "," + y + " " + text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String value = text.getString();
        text(font, value, x - font.width(value) / 2, y, color, false);
    }

    /** Colours are not recorded. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            lines.add(x + "," + y + " [" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + "]");
        }
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only a count above 1 is recorded here, at x+10, y+9; the game also draws damage bars and
        // cooldowns over the slot.
        if (stack.getCount() > 1) {
            text(font, "x" + stack.getCount(), x + 10, y + 9, -1, true);
        }
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        tooltip = x + "," + y + " tooltip: " + stack.getHoverName().getString()
                + " (" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ") x" + stack.getCount();
    }

    /** Everything drawn, in order, then the tooltip of the frame. */
    public List<String> lines() {
        List<String> all = new ArrayList<>(lines);
        if (tooltip != null) {
            all.add(tooltip);
        }
        return all;
    }
}

/*
 * Queues an item stack's tooltip at the mouse position through the graphics extractor's next-frame
 * tooltip call, keeping that call in one place.
 */
package org.dalvenor.itemtrail.client.ui.item;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/**
 * Thin wrapper around Minecraft's tooltip-on-next-frame helper.
 */
public final class GuiStackTooltip {

    private GuiStackTooltip() {
    }

    public static void show(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int mouseX, int mouseY) {
        graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
    }
}

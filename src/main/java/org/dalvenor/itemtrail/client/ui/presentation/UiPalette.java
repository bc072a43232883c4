/*
 * Holds the fixed ARGB colours used by the trail screens, maps each confidence level to a colour,
 * and draws the 18 px slot frame used by the timeline header.
 */
package org.dalvenor.itemtrail.client.ui.presentation;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.dalvenor.itemtrail.core.Confidence;

/**
 * Colours shared by the trail screens.
 */
public final class UiPalette {
    /**
     * Every value is ARGB with alpha 0xFF, so all of these colours are fully opaque.
     */
    public static final int TEXT_PRIMARY = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY = 0xFFA0A0A0;
    public static final int TEXT_MUTED = 0xFF808080;
    public static final int PINNED = 0xFFFFFF55;
    public static final int SLOT_FACE = 0xFF8B8B8B;
    public static final int SLOT_DARK = 0xFF373737;
    public static final int SLOT_LIGHT = 0xFFFFFFFF;

    private UiPalette() {
    }

    /**
     * The switch expression lists all five confidence constants with no default, so adding a
     * constant without a colour fails to compile.
     */
    public static int confidence(Confidence confidence) {
        return switch (confidence) {
            case EXACT_OBSERVED -> 0xFF55FF55;
            case STRONG_INFERENCE -> 0xFFAAFFAA;
            case WEAK_INFERENCE -> 0xFFFFFF55;
            case AMBIGUOUS -> 0xFFFFAA00;
            case LOST -> 0xFFFF5555;
        };
    }

    /**
     * Draws an 18 px inventory slot frame with its top-left corner at the given position.
     */
    public static void extractSlot(GuiGraphicsExtractor graphics, int x, int y) {
        // The face is filled first, then the dark top and left edges, then the light bottom and
        // right edges. The light edges start one pixel in, so the top-right and bottom-left corner
        // pixels stay dark.
        graphics.fill(x, y, x + 18, y + 18, SLOT_FACE);
        graphics.fill(x, y, x + 18, y + 1, SLOT_DARK);
        graphics.fill(x, y, x + 1, y + 18, SLOT_DARK);
        graphics.fill(x + 1, y + 17, x + 18, y + 18, SLOT_LIGHT);
        graphics.fill(x + 17, y + 1, x + 18, y + 18, SLOT_LIGHT);
    }
}

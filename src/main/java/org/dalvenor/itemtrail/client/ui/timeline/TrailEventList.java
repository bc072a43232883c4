/*
 * Read-only scrolling list in which each row draws one trail event. A row shows a marker and the
 * event name in the confidence colour, a right-aligned timestamp, a route truncated to fit, and a
 * confidence label. `setEvents` replaces all rows at once, selection is turned off, and every row
 * draws with the font passed to the list.
 */
package org.dalvenor.itemtrail.client.ui.timeline;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;

import org.dalvenor.itemtrail.client.trail.TrailEventView;
import org.dalvenor.itemtrail.client.ui.presentation.TrailText;
import org.dalvenor.itemtrail.client.ui.presentation.UiPalette;

/**
 * Scrollable list of the events of one trail.
 */
final class TrailEventList extends ObjectSelectionList<TrailEventList.Entry> {
    private final Font font;

    TrailEventList(Minecraft client, Font font, int width, int height, int top, int rowHeight) {
        super(client, width, height, top, rowHeight);
        this.font = font;
    }

    /**
     * Rows keep the order of the given list, and any previous rows are discarded.
     */
    void setEvents(List<TrailEventView> events) {
        replaceEntries(events.stream().map(event -> new Entry(font, event)).toList());
    }

    @Override
    public int getRowWidth() {
        // Rows are capped at 680 px and otherwise leave 12 px on each side. The timeline header
        // uses the same formula so its left edge lines up with the rows.
        return Math.min(680, getWidth() - 24);
    }

    @Override
    protected boolean entriesCanBeSelected() {
        // Turning selection off stops clicks from highlighting a row.
        return false;
    }

    static final class Entry extends ObjectSelectionList.Entry<Entry> {
        private final Font font;
        private final TrailEventView event;

        private Entry(Font font, TrailEventView event) {
            this.font = font;
            this.event = event;
        }

        @Override
        public void extractContent(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            boolean hovered,
            float partialTick
        ) {
            // All offsets in `draw` are relative to the row's content box.
            draw(graphics, getContentX(), getContentY(), getContentWidth());
        }

        private void draw(GuiGraphicsExtractor graphics, int x, int y, int width) {
            // A 3×3 px square marker to the left of the event name, coloured by confidence.
            graphics.fill(x + 3, y + 7, x + 6, y + 10, UiPalette.confidence(event.confidence()));
            graphics.text(
                font,
                TrailText.event(event.type()),
                x + 12,
                y + 4,
                UiPalette.confidence(event.confidence()),
                false
            );

            // Right-aligned by subtracting the measured text width, with an 8 px right margin.
            String time = TrailText.absoluteTime(event.observedAt());
            graphics.text(
                font,
                time,
                x + width - 8 - font.width(time),
                y + 4,
                UiPalette.TEXT_MUTED,
                false
            );
            // `getString` flattens the translated route to plain text before truncation. For
            // example, a 680 px row gives the route a budget of 502 px.
            graphics.text(
                font,
                fit(TrailText.route(event).getString(), width - 178),
                x + 12,
                y + 16,
                UiPalette.TEXT_PRIMARY,
                false
            );
            graphics.text(
                font,
                TrailText.confidence(event.confidence()),
                x + 12,
                y + 27,
                UiPalette.TEXT_MUTED,
                false
            );
        }

        @Override
        public Component getNarration() {
            return Component.translatable(
                "screen.itemtrail.timeline.narration",
                TrailText.event(event.type()),
                TrailText.route(event),
                TrailText.confidence(event.confidence())
            );
        }

        /**
         * Text that fits is returned unchanged. Otherwise it is cut to `width - 8` px and an
         * ellipsis is appended; for example, a 600 px route with a 502 px budget keeps about 494
         * px of text. A budget below 8 px clamps to zero, leaving only the ellipsis.
         */
        private String fit(String text, int width) {
            return font.width(text) <= width
                ? text
                : font.plainSubstrByWidth(text, Math.max(0, width - 8)) + "…";
        }
    }
}

/*
 * Renders trail entries as scrollable rows showing the item icon, name, last-seen time and
 * location, short trace id and confidence. setTrails replaces every row, giving each Entry a
 * Runnable bound to its own trail so a left click hands that trail to the screen's TrailOpener.
 * Each Entry resolves its ItemStack on first use and reuses it for drawing and for hover tooltips.
 */
package org.dalvenor.itemtrail.client.ui.browser;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.dalvenor.itemtrail.client.trail.TrailEntryView;
import org.dalvenor.itemtrail.client.ui.item.TrailItemStackResolver;
import org.dalvenor.itemtrail.client.ui.presentation.TrailText;
import org.dalvenor.itemtrail.client.ui.presentation.UiPalette;

/**
 * Scrollable, item-icon driven result list for the trail browser.
 */
final class TrailBrowserList extends ObjectSelectionList<TrailBrowserList.Entry> {

    private final Minecraft client;
    private final Font font;
    private final TrailOpener opener;

    TrailBrowserList(Minecraft client, Font font, int width, int height, int top, int rowHeight, TrailOpener opener) {
        super(client, width, height, top, rowHeight);
        this.client = client;
        this.font = font;
        this.opener = opener;
    }

    void setTrails(List<TrailEntryView> trails) {
        // New Entry objects are built on every call, so stacks cached by the previous rows are
        // resolved again.
        replaceEntries(trails.stream()
                .map(trail -> new Entry(client, font, trail, () -> opener.open(trail)))
                .toList());
    }

    Optional<ItemStack> hoveredStack(double mouseX, double mouseY) {
        Entry entry = getEntryAtPosition(mouseX, mouseY);
        if (entry == null) {
            return Optional.empty();
        }

        ItemStack stack = entry.stack();
        // Hovering a row whose item could not be resolved yields no stack, so no tooltip is shown.
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    @Override
    public int getRowWidth() {
        // Matches the screen's content width so rows line up with the search box and filter
        // button.
        return Math.min(640, getWidth() - 24);
    }

    @FunctionalInterface
    interface TrailOpener {
        void open(TrailEntryView trail);
    }

    static final class Entry extends ObjectSelectionList.Entry<Entry> {

        private final Minecraft client;
        private final Font font;
        private final TrailEntryView trail;
        private final Runnable opener;
        /**
         * Null until stack() first runs; resolve never returns null, so the stack is computed at
         * most once per Entry.
         */
        private ItemStack resolvedStack;

        private Entry(Minecraft client, Font font, TrailEntryView trail, Runnable opener) {
            this.client = client;
            this.font = font;
            this.trail = trail;
            this.opener = opener;
        }

        private ItemStack stack() {
            if (resolvedStack == null) {
                resolvedStack = TrailItemStackResolver.resolve(client, trail);
            }
            return resolvedStack;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            draw(graphics, getContentX(), getContentY(), getContentWidth(), hovered);
        }

        private void draw(GuiGraphicsExtractor graphics, int x, int y, int width, boolean hovered) {
            // The item is drawn 1 px inside the slot background placed at x + 3, y + 5.
            UiPalette.extractSlot(graphics, x + 3, y + 5);
            graphics.item(stack(), x + 4, y + 6);
            graphics.itemDecorations(font, stack(), x + 4, y + 6);

            // Text starts past the icon and its slot, leaving the row's left 28 px to the item.
            extractText(graphics, x + 28, y, width);
        }

        private void extractText(GuiGraphicsExtractor graphics, int x, int y, int width) {
            // The name gets the row width minus 160 px for the right-hand columns, but never less
            // than 40 px.
            String name = fit(trail.displayName(), Math.max(40, width - 160));
            graphics.text(font, (trail.pinned() ? "★ " : "") + name, x, y + 5,
                    trail.pinned() ? UiPalette.PINNED : UiPalette.TEXT_PRIMARY, false);

            graphics.text(font, fit(summary(), Math.max(40, width - 105)), x, y + 17, UiPalette.TEXT_SECONDARY, false);

            String trace = "#" + TrailText.shortTraceId(trail.lineageId());
            // Trace id and confidence are right-aligned 32 px in from the row's right edge, on the
            // name and summary lines respectively.
            graphics.text(font, trace, x + width - 32 - font.width(trace), y + 5, UiPalette.TEXT_MUTED, false);

            String confidence = TrailText.confidence(trail.confidence()).getString();
            graphics.text(font, confidence, x + width - 32 - font.width(confidence), y + 17,
                    UiPalette.confidence(trail.confidence()), false);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Only the left button (0) opens the trail; returning false leaves other buttons
            // unhandled.
            if (event.button() != 0) {
                return false;
            }
            opener.run();
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.translatable(
                    "screen.itemtrail.result.narration",
                    trail.displayName(),
                    TrailText.location(trail.lastLocation()),
                    TrailText.confidence(trail.confidence()),
                    TrailText.shortTraceId(trail.lineageId()));
        }

        private String fit(String text, int width) {
            // Text that fits is kept; otherwise it is cut to width minus 8 px to make room for the
            // ellipsis, so at width 40 the kept part is at most 32 px. A width under 8 clamps to
            // 0, leaving just the ellipsis.
            return font.width(text) <= width
                    ? text
                    : font.plainSubstrByWidth(text, Math.max(0, width - 8)) + "…";
        }

        private String summary() {
            return TrailText.relativeTime(TrailText.lastSeen(trail)).getString()
                    + "  •  "
                    + TrailText.location(trail.lastLocation()).getString();
        }
    }
}

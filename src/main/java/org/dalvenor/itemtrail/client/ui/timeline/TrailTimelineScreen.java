/*
 * Shows one item's trail. A header with the item icon, name, registry ID, short trace ID,
 * last-seen age and last location sits above a `TrailEventList` and pin and back buttons. The
 * event order is reversed once, in the constructor, to give the newest-first list. Pinning writes
 * to the store, re-reads the trail view from the catalog and rebuilds the widgets, so the pin
 * button's label follows the new state. Closing returns to the parent screen.
 */
package org.dalvenor.itemtrail.client.ui.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.dalvenor.itemtrail.client.persistence.ClientTrailStore;
import org.dalvenor.itemtrail.client.trail.TrailCatalog;
import org.dalvenor.itemtrail.client.trail.TrailEntryView;
import org.dalvenor.itemtrail.client.trail.TrailEventView;
import org.dalvenor.itemtrail.client.ui.item.GuiStackTooltip;
import org.dalvenor.itemtrail.client.ui.item.TrailItemStackResolver;
import org.dalvenor.itemtrail.client.ui.presentation.TrailText;
import org.dalvenor.itemtrail.client.ui.presentation.UiPalette;
import org.dalvenor.itemtrail.client.ui.shared.ScreenNavigator;

/**
 * Timeline of a single item's trail, newest events first.
 */
public final class TrailTimelineScreen extends Screen {
    /**
     * Each row's text sits at offsets 4, 16 and 27 px, which fits inside this row height.
     */
    private static final int EVENT_HEIGHT = 39;

    private final Screen parent;
    private final TrailCatalog catalog;
    private final ClientTrailStore store;
    /**
     * Replaced by `togglePinned` with a fresh view from the catalog, so it is not final.
     */
    private TrailEntryView trail;
    private List<TrailEventView> newestFirst;
    /**
     * Starts empty and is resolved in `init`, which runs again on every rebuild.
     */
    private ItemStack stack = ItemStack.EMPTY;
    private TrailEventList eventList;

    public TrailTimelineScreen(
        Screen parent,
        TrailCatalog catalog,
        ClientTrailStore store,
        TrailEntryView trail
    ) {
        // The title comes from the display name given at construction and does not change when
        // `trail` is replaced.
        super(Component.literal(trail.displayName()));
        this.parent = parent;
        this.catalog = catalog;
        this.store = store;
        this.trail = trail;
        this.newestFirst = newestFirst(trail.events());
    }

    @Override
    protected void init() {
        stack = TrailItemStackResolver.resolve(minecraft, trail);
        // The list starts at y = 61, below the header text at 47, and is `height - 91` tall, which
        // leaves room above the footer buttons at `height - 25`.
        eventList = new TrailEventList(minecraft, font, width, height - 91, 61, EVENT_HEIGHT);
        eventList.setEvents(newestFirst);
        addRenderableWidget(eventList);

        int footerY = height - 25;
        // The label is chosen from `trail.pinned()` each time the widgets are built, so it flips
        // after `togglePinned` rebuilds them.
        addRenderableWidget(Button.builder(
            Component.translatable(trail.pinned() ? "screen.itemtrail.unpin" : "screen.itemtrail.pin"),
            button -> togglePinned()
        ).bounds(width / 2 - 104, footerY, 100, 20).build());
        addRenderableWidget(Button.builder(
            Component.translatable("screen.itemtrail.back"), button -> onClose()
        ).bounds(width / 2 + 4, footerY, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Mirrors `TrailEventList.getRowWidth` so the header aligns with the rows. A width of 400
        // gives a 376 px row and x = 12; a width of 1000 gives a 680 px row and x = 160.
        int headerX = Math.max(12, (width - Math.min(680, width - 24)) / 2);
        UiPalette.extractSlot(graphics, headerX, 9);
        // The item is drawn 1 px inside the 18 px slot frame so the frame's edges stay visible.
        graphics.item(stack, headerX + 1, 10);
        graphics.itemDecorations(font, stack, headerX + 1, 10);
        graphics.text(
            font,
            title,
            headerX + 25,
            9,
            UiPalette.TEXT_PRIMARY,
            false
        );
        graphics.text(
            font,
            trail.registryId() + "  •  #" + TrailText.shortTraceId(trail.lineageId()),
            headerX + 25,
            21,
            UiPalette.TEXT_MUTED,
            false
        );
        graphics.text(
            font,
            Component.translatable(
                "screen.itemtrail.last_seen",
                TrailText.relativeTime(TrailText.lastSeen(trail))
            ),
            headerX,
            35,
            UiPalette.TEXT_SECONDARY,
            false
        );
        graphics.text(
            font,
            TrailText.location(trail.lastLocation()),
            headerX,
            47,
            UiPalette.TEXT_SECONDARY,
            false
        );
        // The tooltip is shown only while the pointer is over the slot and an item was resolved.
        if (overItem(mouseX, mouseY, headerX, 9) && !stack.isEmpty()) {
            GuiStackTooltip.show(graphics, font, stack, mouseX, mouseY);
        }
        // Drawn over the list area when the trail has no events.
        if (newestFirst.isEmpty()) {
            graphics.centeredText(
                font,
                Component.translatable("screen.itemtrail.timeline_empty"),
                width / 2,
                84,
                UiPalette.TEXT_SECONDARY
            );
        }
    }

    @Override
    public void onClose() {
        ScreenNavigator.open(minecraft, parent);
    }

    /**
     * Saves the flipped pin flag, then looks the trail up again in the catalog by registry ID and
     * lineage ID. If no match is found the old view is kept, and then the button label does not
     * change.
     */
    private void togglePinned() {
        store.setPinned(trail.lineageId(), !trail.pinned());
        trail = catalog.search(trail.registryId()).stream()
            .filter(candidate -> candidate.lineageId().equals(trail.lineageId()))
            .findFirst()
            .orElse(trail);
        rebuildWidgets();
    }

    /**
     * Reverses a copy so the caller's list is left untouched, and returns an unmodifiable list.
     */
    private static List<TrailEventView> newestFirst(List<TrailEventView> events) {
        List<TrailEventView> result = new ArrayList<>(events);
        Collections.reverse(result);
        return List.copyOf(result);
    }

    /**
     * Tests a half-open 18 px square, matching the slot frame drawn at the same corner.
     */
    private static boolean overItem(int mouseX, int mouseY, int x, int y) {
        return mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18;
    }
}

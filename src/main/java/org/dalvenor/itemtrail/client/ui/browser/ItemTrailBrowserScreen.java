/*
 * Shows the client's trail catalog as a searchable, filterable list and opens a trail's timeline
 * when a row is clicked. The query and filter are kept in fields that outlive rebuildWidgets, so
 * init recreates every widget from them, and refreshMatches pushes catalog.search results,
 * narrowed by the filter, into the list. tick polls the search box and refilters only on change;
 * rendering reads matches for the count and the empty message.
 */
package org.dalvenor.itemtrail.client.ui.browser;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.dalvenor.itemtrail.client.persistence.ClientTrailStore;
import org.dalvenor.itemtrail.client.trail.TrailCatalog;
import org.dalvenor.itemtrail.client.trail.TrailEntryView;
import org.dalvenor.itemtrail.client.ui.item.GuiStackTooltip;
import org.dalvenor.itemtrail.client.ui.presentation.UiPalette;
import org.dalvenor.itemtrail.client.ui.settings.ItemTrailSettingsScreen;
import org.dalvenor.itemtrail.client.ui.shared.ScreenNavigator;
import org.dalvenor.itemtrail.client.ui.timeline.TrailTimelineScreen;

/**
 * Client-side trail browser.
 */
public final class ItemTrailBrowserScreen extends Screen {

    private static final int ROW_HEIGHT = 32;
    private static final int LIST_TOP = 66;
    /**
     * Space under the list kept for the footer buttons, which sit 25 px above the bottom edge.
     */
    private static final int LIST_BOTTOM_MARGIN = 29;

    private final Screen parent;
    private final TrailCatalog catalog;
    private final ClientTrailStore store;

    private EditBox search;
    /**
     * Kept outside the widgets so the typed text is restored when init rebuilds the screen.
     */
    private String query = "";
    private BrowserFilter filter = BrowserFilter.ALL;
    private List<TrailEntryView> matches = List.of();
    private TrailBrowserList trailList;

    public ItemTrailBrowserScreen(Screen parent, TrailCatalog catalog, ClientTrailStore store) {
        super(Component.translatable("screen.itemtrail.title"));
        this.parent = parent;
        this.catalog = catalog;
        this.store = store;
    }

    @Override
    protected void init() {
        // Content is at most 640 px wide with at least 12 px margin on each side; at width 400 it
        // is 376 px starting at x = 12.
        int contentWidth = Math.min(640, width - 24);
        int contentX = (width - contentWidth) / 2;
        // The search box leaves 116 px for the filter button: at content width 376 it is 260 px
        // wide, ending 6 px before the 110 px button.
        search = new EditBox(
                font,
                contentX,
                31,
                Math.max(120, contentWidth - 116),
                20,
                Component.translatable("screen.itemtrail.search"));
        search.setHint(Component.translatable("screen.itemtrail.search"));
        search.setValue(query);
        trailList = new TrailBrowserList(
                minecraft,
                font,
                width,
                height - LIST_TOP - LIST_BOTTOM_MARGIN,
                LIST_TOP,
                ROW_HEIGHT,
                trail -> ScreenNavigator.open(minecraft, new TrailTimelineScreen(this, catalog, store, trail)));
        // Called after trailList is created so the fresh list receives the current matches.
        refreshMatches();

        addRenderableWidget(search);
        addRenderableWidget(Button.builder(filter.label(), button -> {
            filter = filter.next();
            // Rebuilding reruns init, which relabels this button and refilters with the new
            // filter.
            rebuildWidgets();
        }).bounds(contentX + contentWidth - 110, 31, 110, 20).build());
        addRenderableWidget(trailList);
        int footerY = height - 25;
        addRenderableWidget(Button.builder(
                Component.translatable("screen.itemtrail.settings"),
                button -> ScreenNavigator.open(minecraft, new ItemTrailSettingsScreen(this, store)))
                .bounds(width / 2 - 104, footerY, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.itemtrail.back"), button -> onClose())
                .bounds(width / 2 + 4, footerY, 100, 20).build());
        setInitialFocus(search);
    }

    @Override
    public void tick() {
        // Polled every tick instead of through a change listener; matches are recomputed only when
        // the text differs from the last query.
        String currentQuery = search.getValue();
        if (!currentQuery.equals(query)) {
            query = currentQuery;
            refreshMatches();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, UiPalette.TEXT_PRIMARY);
        Component count = resultCount();
        // Same formula as contentWidth in init, so the result count is right-aligned to the filter
        // button's right edge.
        int contentRight = (width + Math.min(640, width - 24)) / 2;
        graphics.text(font, count, contentRight - font.width(count), 55, UiPalette.TEXT_SECONDARY, false);
        if (matches.isEmpty()) {
            // A blank query picks the plain empty message; any typed text picks the
            // search-specific one.
            graphics.centeredText(
                    font,
                    Component.translatable(query.isBlank() ? "screen.itemtrail.empty" : "screen.itemtrail.empty_search"),
                    width / 2,
                    88,
                    UiPalette.TEXT_SECONDARY);
        }
        // Shows the hovered row's item tooltip only when that row resolves to a non-empty stack.
        trailList.hoveredStack(mouseX, mouseY)
                .ifPresent(stack -> GuiStackTooltip.show(graphics, font, stack, mouseX, mouseY));
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened the browser instead of closing to the game.
        ScreenNavigator.open(minecraft, parent);
    }

    private void refreshMatches() {
        matches = catalog.search(query).stream()
                .filter(filter::includes)
                .toList();
        if (trailList != null) {
            trailList.setTrails(matches);
        }
    }

    private Component resultCount() {
        return Component.translatable("screen.itemtrail.results", matches.size());
    }
}

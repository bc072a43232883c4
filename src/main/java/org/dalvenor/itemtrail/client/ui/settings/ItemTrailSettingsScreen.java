/*
 * Settings screen that cycles the store's tracking mode and deletes history behind a confirmation
 * dialog. The mode button's label is read from the store only when widgets are built, so each mode
 * change calls `rebuildWidgets` to refresh it, while the description text is re-read every frame.
 * Each delete button opens a `ConfirmScreen` whose callback runs the chosen deletion and then
 * reopens this same screen. Closing returns to the parent through `ScreenNavigator`.
 */
package org.dalvenor.itemtrail.client.ui.settings;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.dalvenor.itemtrail.client.persistence.ClientTrailStore;
import org.dalvenor.itemtrail.client.ui.presentation.UiPalette;
import org.dalvenor.itemtrail.client.ui.shared.ScreenNavigator;
import org.dalvenor.itemtrail.storage.TrackingMode;

/**
 * Tracking mode and history deletion settings.
 */
public final class ItemTrailSettingsScreen extends Screen {
    private final Screen parent;
    private final ClientTrailStore store;

    public ItemTrailSettingsScreen(Screen parent, ClientTrailStore store) {
        super(Component.translatable("screen.itemtrail.settings"));
        this.parent = parent;
        this.store = store;
    }

    @Override
    protected void init() {
        // The label is fixed when the button is built, which is why `cycleMode` rebuilds the
        // widgets after changing the mode.
        addRenderableWidget(Button.builder(modeLabel(), button -> cycleMode())
            .bounds(width / 2 - 120, 64, 240, 20)
            .build());

        // `false` deletes only the current history through `deleteCurrentHistory`; the next button
        // passes `true` for `deleteAllHistory`.
        addRenderableWidget(Button.builder(
            Component.translatable("screen.itemtrail.delete_scope"),
            button -> confirmDelete(false)
        ).bounds(width / 2 - 120, 102, 240, 20).build());

        addRenderableWidget(Button.builder(
            Component.translatable("screen.itemtrail.delete_all"),
            button -> confirmDelete(true)
        ).bounds(width / 2 - 120, 126, 240, 20).build());

        // Anchored 29 px above the bottom edge so the back button follows the window height.
        addRenderableWidget(Button.builder(
            Component.translatable("screen.itemtrail.back"),
            button -> onClose()
        ).bounds(width / 2 - 50, height - 29, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The text is added after `super` builds the widgets' render state. Its y positions
        // interleave with the buttons: title 16, heading 42, mode button 64, description 88,
        // delete buttons 102 and 126, warning 154.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 16, UiPalette.TEXT_PRIMARY);
        graphics.centeredText(
            font,
            Component.translatable("screen.itemtrail.tracking_mode"),
            width / 2,
            42,
            UiPalette.TEXT_SECONDARY
        );
        graphics.centeredText(font, modeDescription(), width / 2, 88, UiPalette.TEXT_MUTED);
        graphics.centeredText(
            font,
            Component.translatable("screen.itemtrail.delete_warning"),
            width / 2,
            154,
            UiPalette.TEXT_MUTED
        );
    }

    /**
     * Goes back to the screen this one was opened from instead of closing the UI.
     */
    @Override
    public void onClose() {
        ScreenNavigator.open(minecraft, parent);
    }

    /**
     * Cycles EVERYTHING → SMART → PINNED_AND_SPECIAL_ONLY → EVERYTHING. The switch has no default,
     * so a new mode must be added here to compile.
     */
    private void cycleMode() {
        TrackingMode next = switch (store.trackingMode()) {
            case EVERYTHING -> TrackingMode.SMART;
            case SMART -> TrackingMode.PINNED_AND_SPECIAL_ONLY;
            case PINNED_AND_SPECIAL_ONLY -> TrackingMode.EVERYTHING;
        };
        store.setTrackingMode(next);
        rebuildWidgets();
    }

    private void confirmDelete(boolean allScopes) {
        // Whether or not the player confirms, the callback reopens this screen instance, which
        // runs `init` again and rebuilds its buttons. `allScopes` selects both the delete call and
        // the dialog title.
        ScreenNavigator.open(minecraft, new ConfirmScreen(confirmed -> {
                if (confirmed) {
                    if (allScopes) {
                        store.deleteAllHistory();
                    } else {
                        store.deleteCurrentHistory();
                    }
                }
                ScreenNavigator.open(minecraft, this);
            },
            Component.translatable(
                allScopes ? "screen.itemtrail.delete_all" : "screen.itemtrail.delete_scope"
            ),
            Component.translatable("screen.itemtrail.confirm_delete")));
    }

    private Component modeLabel() {
        return Component.translatable("screen.itemtrail.mode", Component.translatable(
            "screen.itemtrail.mode." + modeKey()
        ));
    }

    private Component modeDescription() {
        return Component.translatable("screen.itemtrail.mode." + modeKey() + ".description");
    }

    /**
     * Shared by the label and the description, so each mode needs keys such as
     * `screen.itemtrail.mode.smart` and `screen.itemtrail.mode.smart.description`.
     */
    private String modeKey() {
        return store.trackingMode().name().toLowerCase(Locale.ROOT);
    }
}

/*
 * Sets up the client side of item tracking and ties the observer to the connection lifecycle. At
 * init it builds a store and an inventory observer that share one catalog, and it registers an
 * open key that defaults to I. Joining a world opens the store for that world's directory and
 * starts an observer session with the returned ticket. Disconnecting ends the session and then
 * disconnects the store, and client shutdown closes the store. At the end of every client tick,
 * pending key presses are handled first and then the observer runs.
 */
package org.dalvenor.itemtrail.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.dalvenor.itemtrail.client.observation.InventoryObserver;
import org.dalvenor.itemtrail.client.observation.MinecraftSnapshotAdapter;
import org.dalvenor.itemtrail.client.observation.WorldScopeResolver;
import org.dalvenor.itemtrail.client.persistence.ClientTrailStore;
import org.dalvenor.itemtrail.client.trail.TrailCatalog;
import org.dalvenor.itemtrail.client.ui.browser.ItemTrailBrowserScreen;
import org.dalvenor.itemtrail.client.ui.shared.ScreenNavigator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ItemTrailClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ItemTrail");
    private final WorldScopeResolver scopeResolver = new WorldScopeResolver();
    private final TrailCatalog catalog = new TrailCatalog();
    private ClientTrailStore store;
    private InventoryObserver observer;
    private KeyMapping openKey;

    @Override
    public void onInitializeClient() {
        Minecraft client = Minecraft.getInstance();
        // A storage failure is rethrown unchecked, so client init fails instead of continuing
        // without a store.
        try {
            this.store = new ClientTrailStore(client, catalog);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not initialize local ItemTrail storage", exception);
        }
        this.observer = new InventoryObserver(new MinecraftSnapshotAdapter(scopeResolver), catalog, store);
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("itemtrail", "main"));
        this.openKey = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.itemtrail.open",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_I,
                category));

        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
        // The join callback resolves the scope from the joining client and passes it to
        // store.open, so each world gets its own store directory.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, joinedClient) ->
                observer.beginSession(store.open(scopeResolver.directoryName(scopeResolver.resolve(joinedClient)))));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, disconnectedClient) -> {
            // The observer is reset before the store leaves its scope, so it holds no snapshot,
            // buffer or ticket for a scope that is closing.
            observer.endSession();
            store.disconnectCurrent();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(stoppingClient -> store.close());
        LOGGER.info("ItemTrail initialized: local client observations only");
    }

    private void onEndTick(Minecraft client) {
        // Each queued press opens a new browser screen whose parent is the screen shown at that
        // moment.
        while (openKey.consumeClick()) {
            ScreenNavigator.open(client, new ItemTrailBrowserScreen(ScreenNavigator.currentScreen(client), catalog, store));
        }
        // The observer runs after key handling in the same end-of-tick callback.
        observer.tick(client);
    }
}

/*
 * Tests the per-scope journal store against a temporary game directory. Every store built here
 * shares one catalog, so opening a scope replays its journal into that catalog, and the tests read
 * the result through an empty search. A restart is modelled as a second store over the same
 * directory, and the tickets from open mark which scope an append belongs to.
 */
package org.dalvenor.itemtrail.client.persistence;

import static org.dalvenor.itemtrail.TestData.at;
import static org.dalvenor.itemtrail.TestData.chest;
import static org.dalvenor.itemtrail.TestData.hotbar;
import static org.dalvenor.itemtrail.TestData.named;
import static org.dalvenor.itemtrail.TestData.stack;
import static org.dalvenor.itemtrail.TestData.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.dalvenor.itemtrail.client.trail.TrailCatalog;
import org.dalvenor.itemtrail.client.trail.TrailEntryView;
import org.dalvenor.itemtrail.core.EventType;
import org.dalvenor.itemtrail.core.ItemTransaction;
import org.dalvenor.itemtrail.core.SlotRef;
import org.dalvenor.itemtrail.core.StackState;
import org.dalvenor.itemtrail.storage.TrackingMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTrailStoreTest {
    @TempDir
    Path gameDirectory;

    /**
     * This catalog is shared by every store in a test, so a reopened store's replay lands where
     * the assertions look.
     */
    private final TrailCatalog catalog = new TrailCatalog();

    /**
     * Each call makes a new store over the same directory, which is how these tests model a
     * restart.
     */
    private ClientTrailStore newStore() throws IOException {
        return new ClientTrailStore(new Minecraft(gameDirectory.toFile()), catalog);
    }

    /** Observes a stack as the game does: the catalog first, then the store. */
    private void observe(ClientTrailStore store, SlotRef slot, StackState stack) {
        ItemTransaction observed = transaction(EventType.OBSERVED, List.of(), List.of(at(slot, stack)));
        // The catalog must accept the observation before it is journaled, the same order the game
        // uses.
        assertTrue(catalog.apply(observed));
        // Appends under the ticket of whichever scope is open now.
        store.append(store.currentTicket(), observed);
    }

    private List<String> registryIds() {
        // An empty query matches every trail, so this lists all of them in search order.
        return catalog.search("").stream().map(TrailEntryView::registryId).toList();
    }

    @Test
    void eachScopeReplaysOnlyItsOwnJournal() throws IOException {
        ClientTrailStore store = newStore();
        TrailScopeTicket first = store.open("alpha");
        observe(store, chest(0), stack("minecraft:diamond", 3));
        // Opening beta empties the catalog and makes the alpha ticket stale.
        store.open("beta");
        assertTrue(registryIds().isEmpty());
        assertFalse(store.isReady(first));
        // An append with the stale ticket must not reach alpha's journal, so the stone never shows
        // up below.
        store.append(first, transaction(EventType.OBSERVED, List.of(), List.of(at(chest(1), stack("minecraft:stone", 1)))));
        store.disconnectCurrent();

        // Only alpha's journal is replayed, which gives the diamond without the stone.
        newStore().open("alpha");
        assertEquals(List.of("minecraft:diamond"), registryIds());
    }

    @Test
    void pinsSurviveAReopenByItemSignature() throws IOException {
        ClientTrailStore store = newStore();
        store.open("alpha");
        observe(store, hotbar(0), stack("minecraft:diamond", 3));
        observe(store, hotbar(1), stack("minecraft:stick", 1));
        // Pins are set by lineage id, but after reopening the stacks are observed anew, so the pin
        // has to be found again from the stack's signature.
        String diamond = catalog.search("diamond").getFirst().lineageId();
        store.setPinned(diamond, true);
        store.close();

        ClientTrailStore reopened = newStore();
        reopened.open("alpha");
        observe(reopened, hotbar(0), stack("minecraft:diamond", 3));
        observe(reopened, hotbar(1), stack("minecraft:stick", 1));
        assertTrue(catalog.search("diamond").getFirst().pinned());
        assertFalse(catalog.search("stick").getFirst().pinned());
    }

    @Test
    void trackingModesDecideWhatIsJournaledAndTheModeIsSaved() throws IOException {
        ClientTrailStore store = newStore();
        for (TrackingMode mode : TrackingMode.values()) {
            store.setTrackingMode(mode);
            store.open(mode.name());
            observe(store, hotbar(0), stack("minecraft:dirt", 1));
            observe(store, hotbar(1), named("minecraft:stick", 1, "Wand"));
            observe(store, chest(0), stack("minecraft:stone", 1));
            observe(store, hotbar(2), stack("minecraft:diamond", 1));
            store.setPinned(catalog.search("diamond").getFirst().lineageId(), true);
            observe(store, hotbar(3), stack("minecraft:diamond", 2));
        }
        store.close();
        ClientTrailStore reopened = newStore();
        // The last mode set in the loop is saved with the store and read back.
        assertEquals(TrackingMode.PINNED_AND_SPECIAL_ONLY, reopened.trackingMode());
        reopened.open("EVERYTHING");
        // Everything keeps all five observations as five trails.
        assertEquals(5, catalog.search("").size());
        reopened.open("SMART");
        // Smart keeps the chest stone and the named stick, while pinned-and-special keeps the
        // diamond and the named stick.
        assertEquals(List.of("minecraft:stone", "minecraft:stick"), registryIds());
        reopened.open("PINNED_AND_SPECIAL_ONLY");
        assertEquals(List.of("minecraft:diamond", "minecraft:stick"), registryIds());
    }

    @Test
    void deletingHistoryEmptiesTheCatalogAndTheFiles() throws IOException {
        ClientTrailStore store = newStore();
        store.open("beta");
        observe(store, chest(0), stack("minecraft:stone", 1));
        TrailScopeTicket before = store.open("alpha");
        observe(store, chest(0), stack("minecraft:diamond", 3));
        store.deleteCurrentHistory();
        // Deleting the current scope's history hands out a new ticket, empties the catalog and
        // leaves alpha empty on reopen, while beta's directory stays.
        assertNotEquals(before, store.currentTicket());
        assertTrue(registryIds().isEmpty());
        store.open("alpha");
        assertTrue(registryIds().isEmpty());
        assertTrue(Files.exists(gameDirectory.resolve("itemtrail/beta")));

        // Deleting all history also removes beta's directory, and beta then opens empty.
        store.deleteAllHistory();
        assertFalse(Files.exists(gameDirectory.resolve("itemtrail/beta")));
        store.open("beta");
        assertTrue(registryIds().isEmpty());
    }

    @Test
    void aDamagedJournalLeavesTheScopeEmptyAndOpen() throws IOException {
        ClientTrailStore store = newStore();
        store.open("alpha");
        observe(store, chest(0), stack("minecraft:diamond", 3));
        store.close();
        Path segment = gameDirectory.resolve("itemtrail/alpha/journal/segment-00000001.log");
        byte[] bytes = Files.readAllBytes(segment);
        // Flips the lowest bit of the second-to-last byte of the segment written for alpha.
        bytes[bytes.length - 2] ^= 0x01;
        Files.write(segment, bytes);

        ClientTrailStore reopened = newStore();
        // The damaged scope still opens ready, but none of its content is replayed.
        assertTrue(reopened.isReady(reopened.open("alpha")));
        assertTrue(registryIds().isEmpty());
    }
}

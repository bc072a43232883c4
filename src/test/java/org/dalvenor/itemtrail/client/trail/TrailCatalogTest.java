/*
 * Tests how the in-memory catalog links transactions into lineages and how it searches them. Each
 * test starts with four diamonds observed in hotbar index 0, and apply returns whether a
 * transaction was taken into a trail.
 */
package org.dalvenor.itemtrail.client.trail;

import static org.dalvenor.itemtrail.TestData.at;
import static org.dalvenor.itemtrail.TestData.hotbar;
import static org.dalvenor.itemtrail.TestData.stack;
import static org.dalvenor.itemtrail.TestData.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dalvenor.itemtrail.core.EventType;
import org.dalvenor.itemtrail.core.StackState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrailCatalogTest {
    private static final StackState DIAMONDS = stack("minecraft:diamond", 4);

    private final TrailCatalog catalog = new TrailCatalog();

    /**
     * Runs before each test, so every test starts from the same single trail.
     */
    @BeforeEach
    void observeDiamondsInTheFirstSlot() {
        assertTrue(catalog.apply(transaction(EventType.OBSERVED, List.of(), List.of(at(hotbar(0), DIAMONDS)))));
    }

    /**
     * Fails unless exactly one trail is listed, and returns that trail.
     */
    private TrailEntryView onlyTrail() {
        List<TrailEntryView> trails = catalog.search("");
        assertEquals(1, trails.size(), trails::toString);
        return trails.getFirst();
    }

    @Test
    void continuationKeepsTheLineage() {
        String lineage = onlyTrail().lineageId();
        // A move whose input matches the tracked stack keeps the lineage id. The trail now ends at
        // hotbar index 1, shown as Player hotbar 2, with two events.
        assertTrue(catalog.apply(transaction(EventType.MOVE, List.of(at(hotbar(0), DIAMONDS)),
                List.of(at(hotbar(1), DIAMONDS)))));
        assertEquals(lineage, onlyTrail().lineageId());
        assertEquals("Player hotbar 2", onlyTrail().lastLocation());
        assertEquals(2, onlyTrail().events().size());
    }

    @Test
    void splitAndMergeSupersedeTheirParents() {
        String parent = onlyTrail().lineageId();
        // Splitting 4 into 2 and 2 replaces the parent with two new lineages, each carrying the
        // observation and the split as its two events.
        catalog.apply(transaction(EventType.SPLIT, List.of(at(hotbar(0), DIAMONDS)),
                List.of(at(hotbar(1), DIAMONDS.withCount(2)), at(hotbar(2), DIAMONDS.withCount(2)))));
        List<TrailEntryView> halves = catalog.search("");
        assertEquals(2, halves.size());
        assertTrue(halves.stream().noneMatch(trail -> trail.lineageId().equals(parent)));
        assertTrue(halves.stream().allMatch(trail -> trail.events().size() == 2));

        // Merging the half at index 1 into the one at index 2 is expected to leave one trail of 4
        // at Player hotbar 3.
        catalog.apply(transaction(EventType.MERGE, List.of(at(hotbar(1), DIAMONDS.withCount(2))),
                List.of(at(hotbar(2), DIAMONDS.withCount(2)))));
        assertEquals(4, onlyTrail().count());
        assertEquals("Player hotbar 3", onlyTrail().lastLocation());
    }

    @Test
    void refusesInputsThatContradictTheTrackedStack() {
        // Stone in place of the tracked diamonds, or 5 diamonds where 4 are tracked, contradicts
        // the trail and is refused, so the trail stays at Player hotbar 1.
        assertFalse(catalog.apply(transaction(EventType.MOVE, List.of(at(hotbar(0), stack("minecraft:stone", 4))),
                List.of(at(hotbar(1), stack("minecraft:stone", 4))))));
        assertFalse(catalog.apply(transaction(EventType.MOVE, List.of(at(hotbar(0), DIAMONDS.withCount(5))),
                List.of(at(hotbar(1), DIAMONDS.withCount(5))))));
        assertEquals("Player hotbar 1", onlyTrail().lastLocation());
    }

    @Test
    void searchPutsPinnedTrailsFirst() throws InterruptedException {
        String older = onlyTrail().lineageId();
        // The short sleep gives the stick a later timestamp, so it sorts first until the older
        // diamond trail is pinned.
        Thread.sleep(5);
        catalog.apply(transaction(EventType.OBSERVED, List.of(), List.of(at(hotbar(5), stack("minecraft:stick", 1)))));
        assertEquals("minecraft:stick", catalog.search("").getFirst().registryId());
        catalog.setPinned(older, true);
        assertEquals(older, catalog.search("").getFirst().lineageId());
        // The query STICK matches regardless of case and leaves out the diamonds.
        assertEquals(List.of("minecraft:stick"), catalog.search("STICK").stream().map(TrailEntryView::registryId).toList());
    }
}

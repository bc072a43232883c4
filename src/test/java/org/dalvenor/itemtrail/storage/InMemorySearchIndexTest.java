/*
 * Tests the in-memory lineage search index on small fixed data sets. The first test checks that
 * text, registry-id and signature lookups return matches ordered by observation time, newest
 * first. It also checks that upserting an existing lineage id replaces the old entry in every
 * lookup, and that a limit of zero is refused. The second test fills an index of capacity two to
 * show which entry is evicted when a pinned entry must stay. It then shows that inserts fail once
 * every entry is pinned.
 */
package org.dalvenor.itemtrail.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class InMemorySearchIndexTest {
    /**
     * Builds a document whose signature is the one given byte and whose remaining text argument is
     * empty, so each test sets only the fields it checks.
     */
    private static LineageSearchDocument document(String lineageId, byte signature, String registryId,
                                                  String name, long observedAt) {
        return new LineageSearchDocument(lineageId, new byte[] {signature}, registryId, name, "", observedAt);
    }

    private static List<String> ids(List<LineageSearchDocument> documents) {
        return documents.stream().map(LineageSearchDocument::lineageId).toList();
    }

    @Test
    void findsByTextRegistryIdAndSignatureNewestFirst() {
        InMemorySearchIndex index = new InMemorySearchIndex(10);
        index.upsert(document("a", (byte) 1, "minecraft:diamond_sword", "Excalibur Blade", 10));
        index.upsert(document("b", (byte) 1, "minecraft:diamond_sword", "Plain Blade", 20));
        index.upsert(document("c", (byte) 2, "minecraft:stick", "Stick", 30));

        // Matching ignores case: "blade" finds a and b, and b (observed at 20) comes before a
        // (observed at 10).
        assertEquals(List.of("b", "a"), ids(index.search("blade", 10)));
        // b's name has "blade" but not "excalibur", so b is left out; only a holds both words.
        assertEquals(List.of("a"), ids(index.search("EXCALIBUR blade", 10)));
        assertEquals(List.of("c"), ids(index.byRegistryId("Minecraft:Stick", 10)));
        assertEquals(List.of("b", "a"), ids(index.bySignature(new byte[] {1}, 10)));
        // An empty query matches every document, and the limit of 2 keeps the two newest: c (30)
        // and b (20).
        assertEquals(List.of("c", "b"), ids(index.search("", 2)));

        // Upserting the existing id a with a new signature, registry id, name and time 40 replaces
        // the old entry. So a drops out of the "blade" results and appears under signature 2,
        // ahead of c (30).
        index.upsert(document("a", (byte) 2, "minecraft:stick", "Renamed", 40));
        assertEquals(List.of("b"), ids(index.search("blade", 10)));
        assertEquals(List.of("a", "c"), ids(index.bySignature(new byte[] {2}, 10)));
        assertThrows(IllegalArgumentException.class, () -> index.search("blade", 0));
    }

    @Test
    void evictsTheLeastRecentlyUsedUnpinnedDocument() {
        InMemorySearchIndex index = new InMemorySearchIndex(2);
        index.upsert(document("a", (byte) 1, "minecraft:stone", "Stone", 1));
        index.upsert(document("b", (byte) 2, "minecraft:dirt", "Dirt", 2));
        index.setPinned("a", true);
        // Both slots are full and a is pinned, so b is evicted to make room for c.
        index.upsert(document("c", (byte) 3, "minecraft:sand", "Sand", 3));
        assertTrue(index.get("a").isPresent());
        assertTrue(index.get("b").isEmpty());
        assertEquals(List.of("a"), ids(index.pinned(10)));

        index.setPinned("c", true);
        // With a and c both pinned, nothing can be evicted, so a fourth document is refused with
        // the capacity exception.
        assertThrows(SearchIndexCapacityException.class,
                () -> index.upsert(document("d", (byte) 4, "minecraft:clay", "Clay", 4)));
        assertThrows(IllegalArgumentException.class, () -> index.setPinned("missing", true));
    }
}

/*
 * Keeps a bounded set of lineage search documents in memory. Three secondary indexes map lowercase
 * tokens, lowercase registry ids and item signature bytes to lineage ids. Each upsert or removal
 * updates the documents map and all three indexes together, dropping old mappings before adding
 * new ones. Queries gather candidate ids from an index and return the matching documents, newest
 * observation first. When the index is full, the least recently accessed unpinned document is
 * evicted. If pinned documents fill the whole capacity, upsert of a new id throws.
 */
package org.dalvenor.itemtrail.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thread-safe bounded search index. All public mutation and query operations are serialized.
 */
public final class InMemorySearchIndex {
    /**
     * Tokens are runs of letters, digits, underscore, colon, dot and hyphen. So "Diamond Sword"
     * yields diamond and sword, while minecraft:diamond_sword stays one token, and a query for
     * diamond does not match through the registry id.
     */
    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}_:.-]+");

    private final int maxDocuments;
    /**
     * Access order: iteration starts at the entry least recently put or read, which makeRoomFor
     * evicts. Each documents.get, including those inside recent, moves an entry to the end.
     */
    private final LinkedHashMap<String, LineageSearchDocument> documents =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Each index maps a key to the set of lineage ids holding it; the static remove helper drops a
     * key when its set empties.
     */
    private final Map<String, Set<String>> tokenToLineages = new HashMap<>();
    private final Map<String, Set<String>> registryIdToLineages = new HashMap<>();
    private final Map<SignatureKey, Set<String>> signatureToLineages = new HashMap<>();
    /**
     * setPinned only admits ids already in the map, and remove drops the pin along with the
     * document.
     */
    private final Set<String> pinnedLineages = new HashSet<>();

    public InMemorySearchIndex(int maxDocuments) {
        if (maxDocuments < 1) {
            throw new IllegalArgumentException("maxDocuments must be positive");
        }
        this.maxDocuments = maxDocuments;
    }

    /**
     * Removing the old version first keeps its stale tokens out of the indexes and lowers the size
     * by one. A replacement never evicts another document, its pin is kept, and it moves to the
     * newest access position.
     */
    public synchronized void upsert(LineageSearchDocument document) {
        LineageSearchDocument previous = documents.remove(document.lineageId());
        if (previous != null) {
            removeMappings(previous);
        }
        makeRoomFor(document.lineageId());
        documents.put(document.lineageId(), document);
        addMappings(document);
    }

    public synchronized Optional<LineageSearchDocument> get(String lineageId) {
        return Optional.ofNullable(documents.get(lineageId));
    }

    /**
     * Tokens are ANDed: the first seeds the candidates and each next one intersects, so "diamond
     * sword" needs both. A token with no hits empties the result, and a null or blank query
     * returns every document, newest first up to limit.
     */
    public synchronized List<LineageSearchDocument> search(String query, int limit) {
        validateLimit(limit);
        Set<String> candidates = null;
        for (String token : tokens(query)) {
            Set<String> matching = tokenToLineages.getOrDefault(token, Set.of());
            if (candidates == null) {
                candidates = new LinkedHashSet<>(matching);
            } else {
                candidates.retainAll(matching);
            }
        }
        if (candidates == null) {
            candidates = new LinkedHashSet<>(documents.keySet());
        }
        return recent(candidates, limit);
    }

    public synchronized List<LineageSearchDocument> byRegistryId(String registryItemId, int limit) {
        validateLimit(limit);
        // Lowercased exactly as in addMappings, so the lookup ignores case.
        String normalized = registryItemId.toLowerCase(Locale.ROOT);
        return recent(registryIdToLineages.getOrDefault(normalized, Set.of()), limit);
    }

    public synchronized List<LineageSearchDocument> bySignature(byte[] signature, int limit) {
        validateLimit(limit);
        // SignatureKey compares contents, so any array with the same bytes finds the entry.
        return recent(signatureToLineages.getOrDefault(new SignatureKey(signature), Set.of()), limit);
    }

    /**
     * Pinning an unknown id throws, but unpinning one is a silent no-op.
     */
    public synchronized void setPinned(String lineageId, boolean pinned) {
        if (pinned) {
            if (!documents.containsKey(lineageId)) {
                throw new IllegalArgumentException("Cannot pin an unknown lineage: " + lineageId);
            }
            pinnedLineages.add(lineageId);
        } else {
            pinnedLineages.remove(lineageId);
        }
    }

    public synchronized boolean isPinned(String lineageId) {
        return pinnedLineages.contains(lineageId);
    }

    public synchronized List<LineageSearchDocument> pinned(int limit) {
        validateLimit(limit);
        return recent(pinnedLineages, limit);
    }

    public synchronized Set<String> pinnedLineageIds() {
        // A copy, so callers never see the pin set change outside the lock.
        return Set.copyOf(pinnedLineages);
    }

    public synchronized boolean remove(String lineageId) {
        LineageSearchDocument removed = documents.remove(lineageId);
        if (removed == null) {
            return false;
        }
        pinnedLineages.remove(lineageId);
        removeMappings(removed);
        return true;
    }

    public synchronized int size() {
        return documents.size();
    }

    /**
     * Evicts at most one document, the first unpinned one in access order. With maxDocuments 2,
     * holding B and then A (read last), inserting C evicts B.
     */
    private void makeRoomFor(String incomingLineageId) {
        if (documents.size() < maxDocuments || documents.containsKey(incomingLineageId)) {
            return;
        }

        String evictionCandidate = documents.keySet().stream()
                .filter(id -> !pinnedLineages.contains(id))
                .findFirst()
                .orElseThrow(() -> new SearchIndexCapacityException(maxDocuments));
        // Calls the public remove, which re-enters the lock the caller already holds.
        remove(evictionCandidate);
    }

    private void addMappings(LineageSearchDocument document) {
        add(signatureToLineages, new SignatureKey(document.itemSignature()), document.lineageId());
        add(registryIdToLineages, document.registryItemId().toLowerCase(Locale.ROOT), document.lineageId());
        for (String token : documentTokens(document)) {
            add(tokenToLineages, token, document.lineageId());
        }
    }

    private void removeMappings(LineageSearchDocument document) {
        remove(signatureToLineages, new SignatureKey(document.itemSignature()), document.lineageId());
        remove(registryIdToLineages, document.registryItemId().toLowerCase(Locale.ROOT), document.lineageId());
        for (String token : documentTokens(document)) {
            remove(tokenToLineages, token, document.lineageId());
        }
    }

    /**
     * Copies the ids so the sort runs over a snapshot. Ids with no document are skipped, and equal
     * timestamps keep the order the ids came in. Every candidate is fetched before limit applies,
     * so all of them move in access order.
     */
    private List<LineageSearchDocument> recent(Collection<String> lineageIds, int limit) {
        return List.copyOf(lineageIds).stream()
                .map(documents::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(LineageSearchDocument::observedAtEpochMillis).reversed())
                .limit(limit)
                .toList();
    }

    /**
     * A set, so a word present in both the display name and the registry id is indexed once.
     */
    private static Set<String> documentTokens(LineageSearchDocument document) {
        Set<String> result = new HashSet<>(tokens(document.displayName()));
        result.addAll(tokens(document.registryItemId()));
        return result;
    }

    private static List<String> tokens(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result;
    }

    private static <K> void add(Map<K, Set<String>> index, K key, String lineageId) {
        index.computeIfAbsent(key, ignored -> new HashSet<>()).add(lineageId);
    }

    private static <K> void remove(Map<K, Set<String>> index, K key, String lineageId) {
        Set<String> lineages = index.get(key);
        if (lineages == null) {
            return;
        }
        lineages.remove(lineageId);
        if (lineages.isEmpty()) {
            index.remove(key);
        }
    }

    /**
     * Caps every result size at 1000.
     */
    private static void validateLimit(int limit) {
        if (limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("limit must be between 1 and 1000");
        }
    }

    /**
     * Wraps a byte array as a map key, because arrays compare by identity and a raw byte[] key
     * would never match a fresh array. The bytes are copied, so later changes to the caller's
     * array cannot alter a stored key.
     */
    private static final class SignatureKey {
        private final byte[] bytes;
        private final int hashCode;

        private SignatureKey(byte[] bytes) {
            this.bytes = Arrays.copyOf(bytes, bytes.length);
            // Computed once; the copied bytes never change.
            this.hashCode = Arrays.hashCode(this.bytes);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof SignatureKey key && Arrays.equals(bytes, key.bytes);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}

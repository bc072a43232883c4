package org.dalvenor.itemtrail.core;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;

/** A local player interaction that explains the next synchronized slot changes. */
public record ClickIntent(
    Instant observedAt,
    long gameTick,
    Action action,
    Set<SlotRef> candidateSources,
    Set<SlotRef> candidateDestinations
) {
    public ClickIntent {
        Objects.requireNonNull(observedAt, "observedAt");
        Objects.requireNonNull(action, "action");
        candidateSources = Set.copyOf(candidateSources);
        candidateDestinations = Set.copyOf(candidateDestinations);
    }

    /** What the local interaction asked the server to do. */
    public enum Action { UNKNOWN, MOVE, QUICK_MOVE, SWAP, DROP, PICKUP, CRAFT, CREATE, MUTATE }
}

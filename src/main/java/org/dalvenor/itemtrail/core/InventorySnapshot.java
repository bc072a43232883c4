/*
 * Immutable record of one menu observation: each synchronized slot's stack, the cursor stack and
 * the menu's slot-number mapping, stamped with time, tick and session ids.
 */
package org.dalvenor.itemtrail.core;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** One coherent observation of the synchronized slots of the open menu. */
public record InventorySnapshot(
    Instant timestamp,
    long gameTick,
    UUID sessionId,
    String menuSessionId,
    Map<SlotRef, StackState> stacks,
    Optional<StackState> carriedStack,
    int containerId,
    Map<Integer, SlotRef> menuSlots
) {
    public InventorySnapshot {
        Objects.requireNonNull(timestamp, "timestamp");
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(menuSessionId, "menuSessionId");
        stacks = Map.copyOf(stacks);
        // A null cursor becomes Optional.empty(); Map.copyOf freezes both maps and throws on null
        // keys or values.
        carriedStack = carriedStack == null ? Optional.empty() : carriedStack;
        menuSlots = Map.copyOf(menuSlots);
    }
}

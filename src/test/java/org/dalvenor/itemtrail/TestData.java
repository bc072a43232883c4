/*
 * Builds the fixed slots, stacks, transactions and snapshots that the unit tests feed to the
 * catalog, the store and the reconciler. Every helper uses the one scope, so equal arguments yield
 * equal records that the code under test can match across calls.
 */
package org.dalvenor.itemtrail;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.dalvenor.itemtrail.core.BlockPosition;
import org.dalvenor.itemtrail.core.Confidence;
import org.dalvenor.itemtrail.core.EventType;
import org.dalvenor.itemtrail.core.InventorySnapshot;
import org.dalvenor.itemtrail.core.ItemSignature;
import org.dalvenor.itemtrail.core.ItemTransaction;
import org.dalvenor.itemtrail.core.Location;
import org.dalvenor.itemtrail.core.SlotRef;
import org.dalvenor.itemtrail.core.StackOccurrence;
import org.dalvenor.itemtrail.core.StackState;
import org.dalvenor.itemtrail.core.WorldScope;

/** Slots, stacks and transactions for the tests. */
public final class TestData {
    /**
     * The id is fixed rather than random, so the scope is equal in every test and every run.
     */
    public static final WorldScope SCOPE = new WorldScope.Singleplayer("save", new UUID(1L, 2L));

    private TestData() {
    }

    public static SlotRef hotbar(final int index) {
        // The catalog shows index 0 as Player hotbar 1.
        return new SlotRef(new Location.PlayerSlotLocation(SCOPE), index);
    }

    public static SlotRef chest(final int index) {
        // Every chest slot sits in the same single chest at 1, 64, 1 in the overworld, with no
        // second half, no custom name and generation 0.
        return new SlotRef(new Location.BlockContainerLocation(SCOPE, "minecraft:overworld",
            new BlockPosition(1, 64, 1), Optional.empty(), "minecraft:chest", Optional.empty(), 0L), index);
    }

    public static StackState stack(final String registryId, final int count) {
        // The signature's only component holds a small JSON text with the id, and the display name
        // is the registry id itself.
        return new StackState(ItemSignature.of(registryId, Map.of("stack", "{\"id\":\"" + registryId + "\"}")),
            count, new StackState.DisplayData(registryId, Optional.empty(), List.of(registryId)));
    }

    public static StackState named(final String registryId, final int count, final String name) {
        // The added custom_name component makes the signature unequal to the plain stack of the
        // same item, so a rename reads as a different stack.
        return new StackState(ItemSignature.of(registryId, Map.of("stack",
            "{\"components\":{\"minecraft:custom_name\":\"" + name + "\"},\"id\":\"" + registryId + "\"}")),
            count, new StackState.DisplayData(name, Optional.of(name), List.of(registryId, name)));
    }

    public static StackOccurrence at(final SlotRef slot, final StackState stack) {
        return new StackOccurrence(slot, stack);
    }

    public static ItemTransaction transaction(final EventType type, final List<StackOccurrence> inputs,
                                              final List<StackOccurrence> outputs) {
        // Every test transaction gets a random id, the current time and exact confidence, and its
        // type name goes in the last field.
        return new ItemTransaction(UUID.randomUUID(), Instant.now(), type, inputs, outputs,
            Confidence.EXACT_OBSERVED, type.name());
    }

    public static InventorySnapshot snapshot(final UUID session, final Map<SlotRef, StackState> stacks) {
        // Only the session and the stacks vary; tick 1, the menu name and the remaining fields
        // stay fixed.
        return new InventorySnapshot(Instant.now(), 1L, session, "menu", stacks, Optional.empty(), 0, Map.of());
    }
}

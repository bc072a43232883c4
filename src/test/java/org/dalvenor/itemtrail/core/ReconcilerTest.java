/*
 * Tests how the reconciler turns two inventory snapshots of one menu session, with an optional
 * click intent between them, into typed transactions. Each case builds before and after slot maps,
 * expects exactly one transaction, and checks its type, confidence, inputs or outputs.
 */
package org.dalvenor.itemtrail.core;

import static org.dalvenor.itemtrail.TestData.at;
import static org.dalvenor.itemtrail.TestData.chest;
import static org.dalvenor.itemtrail.TestData.hotbar;
import static org.dalvenor.itemtrail.TestData.named;
import static org.dalvenor.itemtrail.TestData.snapshot;
import static org.dalvenor.itemtrail.TestData.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.dalvenor.itemtrail.TestData;
import org.junit.jupiter.api.Test;

class ReconcilerTest {
    /**
     * Both snapshots in a case use this session, and a differing session is refused.
     */
    private static final UUID SESSION = UUID.randomUUID();
    private static final StackState DIAMONDS = stack("minecraft:diamond", 4);
    private static final StackState STICKS = stack("minecraft:stick", 2);

    private final Reconciler reconciler = new Reconciler();

    /**
     * Reconciles one before and after pair and fails unless it yields exactly one transaction.
     */
    private ItemTransaction only(Map<SlotRef, StackState> before, Optional<ClickIntent> intent,
                                 Map<SlotRef, StackState> after) {
        List<ItemTransaction> transactions = reconciler.reconcile(snapshot(SESSION, before), intent,
                snapshot(SESSION, after));
        assertEquals(1, transactions.size(), transactions::toString);
        return transactions.getFirst();
    }

    private static Optional<ClickIntent> intent(ClickIntent.Action action, Set<SlotRef> sources,
                                                Set<SlotRef> destinations) {
        return Optional.of(new ClickIntent(Instant.now(), 1L, action, sources, destinations));
    }

    @Test
    void classifiesSwapsMovesSplitsAndMerges() {
        // Two stacks trading slots with no intent still count as an exact swap.
        ItemTransaction swap = only(Map.of(hotbar(0), DIAMONDS, hotbar(1), STICKS), Optional.empty(),
                Map.of(hotbar(0), STICKS, hotbar(1), DIAMONDS));
        assertEquals(EventType.SWAP, swap.type());
        assertEquals(Confidence.EXACT_OBSERVED, swap.confidence());
        StackState sword = stack("minecraft:diamond_sword", 1);
        StackState namedSword = named("minecraft:diamond_sword", 1, "Excalibur");
        // The plain and the named sword differ only in the name component, and trading them is
        // also a swap rather than two changes.
        assertEquals(EventType.SWAP, only(Map.of(hotbar(0), sword, hotbar(1), namedSword), Optional.empty(),
                Map.of(hotbar(0), namedSword, hotbar(1), sword)).type());

        // Diamonds leaving the hotbar and appearing unchanged in chest slot 3 are an exact move,
        // and that chest slot is its output.
        ItemTransaction move = only(Map.of(hotbar(0), DIAMONDS), Optional.empty(), Map.of(chest(3), DIAMONDS));
        assertEquals(EventType.MOVE, move.type());
        assertEquals(List.of(at(chest(3), DIAMONDS)), move.outputs());
        assertEquals(Confidence.EXACT_OBSERVED, move.confidence());

        // Landing in an equipment slot, here feet, makes the move an equip.
        SlotRef boots = new SlotRef(new Location.EquipmentLocation(TestData.SCOPE, "feet"), 36);
        assertEquals(EventType.EQUIP, only(Map.of(hotbar(0), DIAMONDS), Optional.empty(),
                Map.of(boots, DIAMONDS)).type());

        // The 4 diamonds become 1 left at index 0 and 3 at index 1, and only the new stack of 3 is
        // an output.
        ItemTransaction split = only(Map.of(hotbar(0), DIAMONDS), Optional.empty(),
                Map.of(hotbar(0), DIAMONDS.withCount(1), hotbar(1), DIAMONDS.withCount(3)));
        assertEquals(EventType.SPLIT, split.type());
        assertEquals(List.of(at(hotbar(1), DIAMONDS.withCount(3))), split.outputs());

        // Two stacks of 4 becoming one stack of 8 is a merge, with ambiguous confidence.
        ItemTransaction merge = only(Map.of(hotbar(0), DIAMONDS, hotbar(1), DIAMONDS), Optional.empty(),
                Map.of(hotbar(1), DIAMONDS.withCount(8)));
        assertEquals(EventType.MERGE, merge.type());
        assertEquals(Confidence.AMBIGUOUS, merge.confidence());
    }

    @Test
    void craftUsesTheClickedIngredients() {
        SlotRef grid = chest(1);
        SlotRef cursor = new SlotRef(new Location.CursorLocation(TestData.SCOPE, "menu"), 0);
        StackState table = stack("minecraft:crafting_table", 1);
        // The grid sticks drop from 2 to 1 while a crafting table appears in the cursor. The
        // craft's only input is the one stick consumed from the clicked grid slot, and the
        // untouched hotbar diamonds are left out.
        ItemTransaction craft = only(Map.of(grid, STICKS, hotbar(0), DIAMONDS),
                intent(ClickIntent.Action.CRAFT, Set.of(grid), Set.of()),
                Map.of(grid, STICKS.withCount(1), cursor, table, hotbar(0), DIAMONDS));
        assertEquals(EventType.CRAFT_RESULT, craft.type());
        assertEquals(List.of(at(grid, STICKS.withCount(1))), craft.inputs());
        assertEquals(List.of(at(cursor, table)), craft.outputs());
    }

    @Test
    void mutationIsStrongOnlyWithAMatchingIntent() {
        StackState sword = stack("minecraft:diamond_sword", 1);
        StackState renamed = named("minecraft:diamond_sword", 1, "Excalibur");
        // A sword renamed in the same slot with no intent is a weak mutation.
        ItemTransaction unexplained = only(Map.of(hotbar(0), sword), Optional.empty(), Map.of(hotbar(0), renamed));
        assertEquals(EventType.MUTATE, unexplained.type());
        assertEquals(Confidence.WEAK_INFERENCE, unexplained.confidence());

        // A mutate intent naming the source slot makes the same change strong, even though the
        // result lands in hotbar index 2.
        ItemTransaction anvil = only(Map.of(chest(0), sword), intent(ClickIntent.Action.MUTATE, Set.of(chest(0)),
                Set.of()), Map.of(hotbar(2), renamed));
        assertEquals(EventType.MUTATE, anvil.type());
        assertEquals(Confidence.STRONG_INFERENCE, anvil.confidence());
        assertEquals(List.of(at(hotbar(2), renamed)), anvil.outputs());
    }

    @Test
    void lossesAreDropsWithADropIntentAndLostTrailsWithout() {
        SlotRef ground = new SlotRef(new Location.DroppedWorldLocation(TestData.SCOPE, "minecraft:overworld",
                1.0, 64.0, 1.0), 0);
        // Diamonds that vanish after a drop intent are a drop to the intent's ground slot.
        ItemTransaction drop = only(Map.of(hotbar(0), DIAMONDS),
                intent(ClickIntent.Action.DROP, Set.of(hotbar(0)), Set.of(ground)), Map.of());
        assertEquals(EventType.DROP, drop.type());
        assertEquals(List.of(at(ground, DIAMONDS)), drop.outputs());

        // The same loss with no intent becomes a lost trail with lost confidence.
        ItemTransaction lost = only(Map.of(hotbar(0), DIAMONDS), Optional.empty(), Map.of());
        assertEquals(EventType.TRAIL_LOST, lost.type());
        assertEquals(Confidence.LOST, lost.confidence());

        // A count falling from 4 to 3 in place is consumption.
        assertEquals(EventType.CONSUME, only(Map.of(hotbar(0), DIAMONDS), Optional.empty(),
                Map.of(hotbar(0), DIAMONDS.withCount(3))).type());
    }

    @Test
    void refusesSnapshotsOfTwoSessions() {
        // Snapshots from two sessions are refused with an exception.
        assertThrows(IllegalArgumentException.class, () -> reconciler.reconcile(
                snapshot(SESSION, Map.of()), Optional.empty(), snapshot(UUID.randomUUID(), Map.of())));
    }
}

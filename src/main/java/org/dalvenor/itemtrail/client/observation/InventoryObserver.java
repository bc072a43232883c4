/*
 * Turns snapshots of the client's inventory, taken once per tick, into item transactions for the
 * catalog and store. On each tick it first matches its scope ticket to the store's ticket. The
 * first snapshot of a session is recorded as a baseline of stable player slots. A menu change is
 * reconciled over player and equipment slots only. Any other change reconciles the full snapshots
 * against a click intent built from the latest bridged click. A transaction is applied to the
 * catalog, and appended to the store only if the catalog accepts it. While the store is not ready
 * for the ticket, transactions wait in a FIFO buffer. The previous snapshot, ticket and buffer are
 * shared state, and any reset clears them together with the bridge.
 */
package org.dalvenor.itemtrail.client.observation;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;

import org.dalvenor.itemtrail.client.persistence.ClientTrailStore;
import org.dalvenor.itemtrail.client.persistence.TrailScopeTicket;
import org.dalvenor.itemtrail.client.trail.TrailCatalog;
import org.dalvenor.itemtrail.core.ClickIntent;
import org.dalvenor.itemtrail.core.Confidence;
import org.dalvenor.itemtrail.core.EventType;
import org.dalvenor.itemtrail.core.InventorySnapshot;
import org.dalvenor.itemtrail.core.ItemTransaction;
import org.dalvenor.itemtrail.core.Location;
import org.dalvenor.itemtrail.core.Location.BlockContainerLocation;
import org.dalvenor.itemtrail.core.Location.CraftingLocation;
import org.dalvenor.itemtrail.core.Location.CursorLocation;
import org.dalvenor.itemtrail.core.Location.DroppedWorldLocation;
import org.dalvenor.itemtrail.core.Location.EnderStorageLocation;
import org.dalvenor.itemtrail.core.Location.EntityContainerLocation;
import org.dalvenor.itemtrail.core.Location.EquipmentLocation;
import org.dalvenor.itemtrail.core.Location.PlayerSlotLocation;
import org.dalvenor.itemtrail.core.Location.UnknownLocation;
import org.dalvenor.itemtrail.core.Location.VirtualContainerLocation;
import org.dalvenor.itemtrail.core.Reconciler;
import org.dalvenor.itemtrail.core.SlotRef;
import org.dalvenor.itemtrail.core.StackOccurrence;
import org.dalvenor.itemtrail.core.StackState;
import org.dalvenor.itemtrail.core.WorldScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InventoryObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger("ItemTrail/Observer");
    /**
     * The minimum gap between invariant warnings: thirty seconds in nanoseconds.
     */
    private static final long WARNING_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * Once the buffer is larger than this, finishTick replaces its contents with a fresh baseline.
     */
    private static final int MAX_BUFFERED_TRANSACTIONS = 2_048;

    private final MinecraftSnapshotAdapter snapshots;
    private final Reconciler reconciler = new Reconciler();
    private final TrailCatalog catalog;
    private final ClientTrailStore store;
    private final ArrayDeque<ItemTransaction> bufferedTransactions = new ArrayDeque<>();
    /**
     * Identifies the store scope that writes go to; null means there is no active session and
     * ticks do nothing.
     */
    private TrailScopeTicket scopeTicket;
    /**
     * The snapshot that the next tick is compared against; null forces the next valid tick to
     * record a baseline.
     */
    private InventorySnapshot previous;
    /**
     * Zero means no warning has been logged yet.
     */
    private long lastInvariantWarningNanos;

    public InventoryObserver(MinecraftSnapshotAdapter snapshots, TrailCatalog catalog, ClientTrailStore store) {
        this.snapshots = snapshots;
        this.catalog = catalog;
        this.store = store;
    }

    public void tick(Minecraft client) {
        synchronizeScopeTicket();
        // With no scope, player or level, previous is dropped, so the next valid tick starts again
        // from a baseline.
        if (scopeTicket == null || client.player == null || client.level == null) { previous = null; return; }
        // Flushing first publishes older buffered transactions before any produced on this tick,
        // which keeps them in order.
        flushBufferedTransactions();
        InventorySnapshot current = snapshots.snapshot(client);
        // If the session id changed, or this is the first snapshot, the slots are recorded as
        // observed state instead of diffing across sessions.
        if (previous == null || !previous.sessionId().equals(current.sessionId())) { recordPlayerBaseline(current); finishTick(current); return; }
        if (!previous.menuSessionId().equals(current.menuSessionId())) {
            // A menu change is reconciled over stable player slots only, and fails open so one
            // bad transition does not stop later observation.
            Optional<ClickIntent> transitionIntent = clickIntent(previous, client);
            reconcileMenuTransitionFailOpen(previous, current, transitionIntent);
            finishTick(current);
            return;
        }
        boolean unchanged = previous.menuSessionId().equals(current.menuSessionId())
                && previous.stacks().equals(current.stacks())
                && previous.carriedStack().equals(current.carriedStack());
        // No change means no reconciliation: previous is kept, and the bridged click is not taken,
        // so it stays available for up to two seconds.
        if (unchanged) return;
        List<ItemTransaction> transactions;
        Optional<ClickIntent> intent = clickIntent(current, client);
        try {
            transactions = reconciler.reconcile(previous, intent, current);
        } catch (IllegalArgumentException invariantViolation) {
            // Rebase onto the newest snapshot and keep observing future ticks.
            warnInvariantViolation(previous, current, invariantViolation);
            // Rebasing here skips finishTick, so the buffer is neither trimmed nor flushed on this
            // tick.
            previous = current;
            return;
        }
        for (ItemTransaction transaction : transactions) accept(transaction);
        finishTick(current);
    }

    public void beginSession(TrailScopeTicket ticket) {
        // Resetting before the new ticket is stored keeps any earlier snapshot or buffered
        // transaction out of the new scope.
        resetObservation();
        scopeTicket = Objects.requireNonNull(ticket, "ticket");
    }

    public void endSession() {
        resetObservation();
        scopeTicket = null;
    }

    /**
     * Follows the store's ticket, whether the store switched scope or dropped it, and resets
     * observation on any change. Objects.equals treats two nulls as equal.
     */
    private void synchronizeScopeTicket() {
        TrailScopeTicket currentTicket = store.currentTicket();
        if (Objects.equals(scopeTicket, currentTicket)) return;
        resetObservation();
        scopeTicket = currentTicket;
    }

    private void resetObservation() {
        previous = null;
        bufferedTransactions.clear();
        // The adapter's session is reset too, so the next snapshot can begin a new session and
        // trigger a baseline.
        snapshots.resetSession();
        ClickIntentBridge.clear();
    }

    /**
     * Without a client, DROP intents get no destinations, because dropDestination returns an empty
     * set when the client is null.
     */
    static Optional<ClickIntent> clickIntent(InventorySnapshot snapshot) { return clickIntent(snapshot, null); }

    private static Optional<ClickIntent> clickIntent(InventorySnapshot snapshot, Minecraft client) {
        ClickIntentBridge.ObservedClick click = ClickIntentBridge.take();
        // The click is consumed even when it is rejected here. It is rejected if it is more than
        // two seconds old or was made in a different container.
        if (click == null || System.nanoTime() - click.observedAtNanos() > 2_000_000_000L
                || click.containerId() != snapshot.containerId()) return Optional.empty();
        // Menu slots are looked up by the clicked index; a negative or unmapped index gives null.
        SlotRef clickedSlot = snapshot.menuSlots().get(click.slot());
        String type = click.clickType().toUpperCase(Locale.ROOT);
        ClickIntent.Action action = switch (type) {
            case "QUICK_MOVE" -> ClickIntent.Action.QUICK_MOVE;
            case "SWAP" -> ClickIntent.Action.SWAP;
            case "THROW" -> ClickIntent.Action.DROP;
            case "PICKUP", "PICKUP_ALL", "QUICK_CRAFT" -> ClickIntent.Action.MOVE;
            // Creative middle-click clone copies into the cursor without taking from the source.
            case "CLONE" -> ClickIntent.Action.UNKNOWN;
            default -> ClickIntent.Action.UNKNOWN;
        };
        // A PICKUP outside the menu slots drops the carried stack.
        if (click.slot() < 0 && "PICKUP".equals(type)) action = ClickIntent.Action.DROP;
        if (clickedSlot != null && clickedSlot.location() instanceof CraftingLocation) action = ClickIntent.Action.CRAFT;
        // The slot role overrides every earlier choice; only STANDARD keeps the action worked out
        // from the click type and slot.
        action = switch (click.slotRole()) {
            case CRAFT_OUTPUT -> ClickIntent.Action.CRAFT;
            case TRADE_OUTPUT -> ClickIntent.Action.CREATE;
            case MUTATION_OUTPUT -> ClickIntent.Action.MUTATE;
            case STANDARD -> action;
        };
        Set<SlotRef> clicked = clickedSlot == null ? Set.of() : Set.of(clickedSlot);
        // The cursor takes its scope from the clicked slot, or else from the first menu slot, or
        // else from a placeholder "unknown" scope, and it is tied to this menu session.
        SlotRef cursor = new SlotRef(new CursorLocation(scopeOf(clickedSlot != null ? clickedSlot
                : snapshot.menuSlots().values().stream().findFirst().orElse(null)), snapshot.menuSessionId()), 0);
        // Source indices that have no menu slot in this snapshot are left out.
        Set<SlotRef> roleSources = click.sourceSlots().stream()
                .map(snapshot.menuSlots()::get).filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableSet());
        Set<SlotRef> sources = switch (click.slotRole()) {
            case CRAFT_OUTPUT -> craftingSources(snapshot, clicked, roleSources);
            case TRADE_OUTPUT -> clicked;
            case MUTATION_OUTPUT -> roleSources;
            // Example: a STANDARD PICKUP on slot 5 becomes MOVE with sources {slot 5, cursor} and
            // destinations {slot 5, cursor}, so the reconciler can decide which way the items
            // went.
            case STANDARD -> action == ClickIntent.Action.MOVE || action == ClickIntent.Action.DROP ? withCursor(clicked, cursor) : clicked;
        };
        // Output slots name no destinations; the reconciler resolves them from the snapshots.
        Set<SlotRef> destinations = switch (click.slotRole()) {
            case CRAFT_OUTPUT, TRADE_OUTPUT, MUTATION_OUTPUT -> Set.of();
            // DROP goes to a world drop made from the clicked slot or the cursor, QUICK_MOVE goes
            // to the other side of the menu, and a crafting-grid CRAFT names no destination.
            case STANDARD -> action == ClickIntent.Action.DROP ? dropDestination(client, clickedSlot == null ? cursor : clickedSlot)
                    : action == ClickIntent.Action.QUICK_MOVE ? quickMoveDestinations(snapshot, clickedSlot)
                    : action == ClickIntent.Action.CRAFT ? Set.of() : withCursor(clicked, cursor);
        };
        return Optional.of(new ClickIntent(Instant.now(), snapshot.gameTick(), action, sources, destinations));
    }

    private static Set<SlotRef> withCursor(Set<SlotRef> clicked, SlotRef cursor) {
        // The result is always an unmodifiable set that contains the cursor.
        if (clicked.isEmpty()) return Set.of(cursor);
        HashSet<SlotRef> slots = new HashSet<>(clicked); slots.add(cursor); return Set.copyOf(slots);
    }

    /**
     * A click on a player or equipment slot targets every non-crafting slot that is not a player
     * or equipment slot, and a click on any other slot targets the player and equipment slots. An
     * unknown slot gives no destinations.
     */
    private static Set<SlotRef> quickMoveDestinations(InventorySnapshot snapshot, SlotRef clickedSlot) {
        if (clickedSlot == null) return Set.of();
        boolean fromPlayer = isStablePlayerSlot(clickedSlot);
        return snapshot.menuSlots().values().stream()
                .filter(slot -> isStablePlayerSlot(slot) != fromPlayer)
                .filter(slot -> !(slot.location() instanceof CraftingLocation))
                .collect(Collectors.toUnmodifiableSet());
    }

    private static Set<SlotRef> dropDestination(Minecraft client, SlotRef source) {
        if (client == null || client.player == null || client.level == null || source == null) return Set.of();
        // The drop location is the player's position and dimension at the time the intent is
        // built, not the place where the item lands.
        DroppedWorldLocation dropped = new DroppedWorldLocation(scopeOf(source), client.level.dimension().toString(),
                client.player.getX(), client.player.getY(), client.player.getZ());
        return Set.of(new SlotRef(dropped, 0));
    }

    /**
     * Reads the scope of each location kind in turn. Anything left after these checks is cast to
     * UnknownLocation.
     */
    private static WorldScope scopeOf(SlotRef slot) {
        if (slot == null) return new WorldScope.Singleplayer("unknown", new UUID(0L, 0L));
        Location location = slot.location();
        if (location instanceof PlayerSlotLocation playerSlot) return playerSlot.scope();
        if (location instanceof EquipmentLocation equipment) return equipment.scope();
        if (location instanceof BlockContainerLocation blockContainer) return blockContainer.scope();
        if (location instanceof EntityContainerLocation entityContainer) return entityContainer.scope();
        if (location instanceof EnderStorageLocation enderStorage) return enderStorage.scope();
        if (location instanceof DroppedWorldLocation droppedWorld) return droppedWorld.scope();
        if (location instanceof CraftingLocation crafting) return crafting.scope();
        if (location instanceof CursorLocation cursor) return cursor.scope();
        if (location instanceof VirtualContainerLocation virtualContainer) return virtualContainer.scope();
        return ((UnknownLocation) location).scope();
    }

    /**
     * Combines the result slot, the classified input slots and every other menu slot that is not a
     * player, equipment, cursor or crafting slot.
     */
    private static Set<SlotRef> craftingSources(InventorySnapshot snapshot, Set<SlotRef> resultMarker, Set<SlotRef> classifiedInputs) {
        HashSet<SlotRef> sources = new HashSet<>(resultMarker);
        sources.addAll(classifiedInputs);
        snapshot.menuSlots().values().stream()
                .filter(slot -> !(slot.location() instanceof PlayerSlotLocation))
                .filter(slot -> !(slot.location() instanceof EquipmentLocation))
                .filter(slot -> !(slot.location() instanceof CursorLocation))
                .filter(slot -> !(slot.location() instanceof CraftingLocation))
                .forEach(sources::add);
        return Set.copyOf(sources);
    }

    private void recordPlayerBaseline(InventorySnapshot snapshot) {
        baselineTransactions(snapshot).forEach(this::accept);
    }

    /**
     * Each stable player slot becomes one OBSERVED transaction at exact-observed confidence, with
     * an empty first list and that slot's stack as the only occurrence in the second.
     */
    private static List<ItemTransaction> baselineTransactions(InventorySnapshot snapshot) {
        List<ItemTransaction> baseline = new ArrayList<>();
        snapshot.stacks().forEach((slot, stack) -> {
            if (!isStablePlayerSlot(slot)) return;
            baseline.add(new ItemTransaction(UUID.randomUUID(), snapshot.timestamp(), EventType.OBSERVED,
                    List.of(), List.of(new StackOccurrence(slot, stack)), Confidence.EXACT_OBSERVED,
                    "Synchronized client slot state"));
        });
        return List.copyOf(baseline);
    }

    private void reconcileMenuTransition(InventorySnapshot before, InventorySnapshot after, Optional<ClickIntent> intent) {
        InventorySnapshot stableBefore = transitionBeforeSnapshot(before, intent);
        InventorySnapshot stableAfter = stablePlayerSnapshot(after);
        // Both sides are cut down to stable slots, so slots from the closing or opening menu never
        // show up as items that appeared or vanished.
        for (ItemTransaction transaction : reconciler.reconcile(stableBefore, intent, stableAfter)) accept(transaction);
    }

    private void accept(ItemTransaction transaction) {
        if (store.isReady(scopeTicket)) {
            publish(transaction);
        } else {
            // Hold reconciled transactions until the store is ready for this scope.
            bufferedTransactions.addLast(transaction);
        }
    }

    private void publish(ItemTransaction transaction) {
        // A transaction the catalog does not accept is never written to the store.
        if (catalog.apply(transaction)) store.append(scopeTicket, transaction);
    }

    private void flushBufferedTransactions() {
        if (!store.isReady(scopeTicket)) return;
        while (!bufferedTransactions.isEmpty()) publish(bufferedTransactions.removeFirst());
    }

    private void finishTick(InventorySnapshot current) {
        previous = current;
        // Example: with 2,049 transactions buffered, the buffer is emptied and refilled with a
        // baseline of the current snapshot, and any pending clicks are cleared.
        if (bufferedTransactions.size() > MAX_BUFFERED_TRANSACTIONS) {
            bufferedTransactions.clear();
            bufferedTransactions.addAll(baselineTransactions(current));
            ClickIntentBridge.clear();
        }
        flushBufferedTransactions();
    }

    private void reconcileMenuTransitionFailOpen(InventorySnapshot before, InventorySnapshot after, Optional<ClickIntent> intent) {
        try {
            reconcileMenuTransition(before, after, intent);
        } catch (IllegalArgumentException invariantViolation) {
            // Only warn; the caller still rebases onto the new snapshot.
            warnInvariantViolation(before, after, invariantViolation);
        }
    }

    static InventorySnapshot transitionBeforeSnapshot(InventorySnapshot snapshot, Optional<ClickIntent> intent) {
        // Stable player slots plus the slots the click named as candidate sources,
        // without menu slots or the carried stack.
        LinkedHashMap<SlotRef, StackState> retained = new LinkedHashMap<>(
                stablePlayerSnapshot(snapshot).stacks());
        // Candidate sources that exist in the snapshot keep their stacks. For example, the
        // container slot named by a quick move keeps its stack, so items that left it can be
        // traced.
        intent.stream().flatMap(value -> value.candidateSources().stream()).forEach(slot -> Optional
                .ofNullable(snapshot.stacks().get(slot)).ifPresent(stack -> retained.put(slot, stack)));
        return new InventorySnapshot(snapshot.timestamp(), snapshot.gameTick(), snapshot.sessionId(),
                snapshot.menuSessionId(), retained, Optional.empty(), snapshot.containerId(), Map.of());
    }

    private void warnInvariantViolation(InventorySnapshot before, InventorySnapshot after, IllegalArgumentException violation) {
        long now = System.nanoTime();
        // Always log the first violation; rate-limit the ones after it.
        if (lastInvariantWarningNanos != 0L && now - lastInvariantWarningNanos < WARNING_INTERVAL_NANOS) return;
        lastInvariantWarningNanos = now;
        LOGGER.warn("Ignoring invalid ItemTrail snapshot transition: before tick={}, menu={}; after tick={}, menu={}",
                before.gameTick(), before.menuSessionId(), after.gameTick(), after.menuSessionId(), violation);
    }

    static InventorySnapshot stablePlayerSnapshot(InventorySnapshot snapshot) {
        Map<SlotRef, StackState> stableStacks = snapshot.stacks().entrySet().stream()
                .filter(entry -> isStablePlayerSlot(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return new InventorySnapshot(snapshot.timestamp(), snapshot.gameTick(), snapshot.sessionId(),
                snapshot.menuSessionId(), stableStacks, Optional.empty(), snapshot.containerId(), Map.of());
    }

    private static boolean isStablePlayerSlot(SlotRef slot) {
        // Player and equipment slots count as stable because they appear in every menu, so they
        // can be compared across menu changes.
        return slot.location() instanceof PlayerSlotLocation || slot.location() instanceof EquipmentLocation;
    }
}

/*
 * Turns a stream of item transactions into lineages that follow individual stacks from slot to
 * slot, each with a capped event history, and answers text searches over them. apply rejects
 * repeated, contradictory or redundant transactions, then routes each one to a single handler by
 * type, confidence and whether it takes only part of a tracked stack. Handlers read and rewrite
 * activeBySlot, which maps each slot to the lineage it now holds. They create new lineages in
 * trails, copy parent history into them and append events. A lineage whose stack is absorbed into
 * new ones is marked superseded once no slot holds it: it stays stored and can be inherited, but
 * search hides it. Pins and search results are read through TrailEntryView snapshots, and clear
 * resets every map and set together.
 */
package org.dalvenor.itemtrail.client.trail;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.dalvenor.itemtrail.core.Confidence;
import org.dalvenor.itemtrail.core.EventType;
import org.dalvenor.itemtrail.core.ItemTransaction;
import org.dalvenor.itemtrail.core.Location;
import org.dalvenor.itemtrail.core.SlotRef;
import org.dalvenor.itemtrail.core.StackOccurrence;
import org.dalvenor.itemtrail.core.StackState;

public final class TrailCatalog {
    /**
     * Oldest events beyond this many are dropped from a trail, both when appending and when
     * copying parent history.
     */
    private static final int MAX_EVENTS_PER_TRAIL = 256;

    /**
     * Every lineage created so far, keyed by id in creation order. Trails that are superseded or
     * no longer in any slot stay here, so their history can still be inherited and looked up by
     * id.
     */
    private final Map<String, MutableTrail> trails = new LinkedHashMap<>();
    /**
     * The lineage each slot currently holds. One lineage id can sit in two slots at once, for
     * example after a one-in, one-out continuation that takes fewer items than the source holds.
     */
    private final Map<SlotRef, ActiveLineage> activeBySlot = new HashMap<>();
    /**
     * Pinned lineage ids. Because setPinned accepts any string, this can hold ids that have no
     * trail.
     */
    private final Set<String> pinned = new LinkedHashSet<>();
    /**
     * Ids hidden from search; their trails are kept.
     */
    private final Set<String> superseded = new LinkedHashSet<>();
    /**
     * Holds only accepted transactions. A rejected transaction is not recorded, so the same event
     * can be accepted later once the tracked state agrees with it. Only clear empties this set.
     */
    private final Set<UUID> appliedEventIds = new LinkedHashSet<>();

    /**
     * Returns true only when the transaction was accepted and applied.
     */
    public boolean apply(ItemTransaction transaction) {
        if (this.appliedEventIds.contains(transaction.eventId())) {
            return false;
        }
        if (!this.hasConsistentInputs(transaction) || this.isRedundantObservation(transaction)) {
            return false;
        }
        this.appliedEventIds.add(transaction.eventId());
        // Dispatch order matters. A partial MOVE or DROP is caught before the continuation test. A
        // one-in, one-out SWAP that is not AMBIGUOUS counts as a continuation, so applySwap only
        // sees swaps with other shapes or with ambiguous confidence.
        if (transaction.type() == EventType.OBSERVED) {
            this.applyObserved(transaction);
        } else if (this.isInferredPartialTransfer(transaction)) {
            this.applyInferredPartialTransfer(transaction);
        } else if (isSimpleContinuation(transaction)) {
            this.applyContinuation(transaction);
        } else if (transaction.type() == EventType.SWAP) {
            this.applySwap(transaction);
        } else if (transaction.type() == EventType.SPLIT) {
            this.applySplit(transaction);
        } else if (transaction.type() == EventType.MERGE) {
            this.applyMerge(transaction);
        } else if (transaction.type() == EventType.CRAFT_RESULT
                || transaction.type() == EventType.CREATE
                || transaction.type() == EventType.UNKNOWN_CORRECTION) {
            this.applyCreation(transaction);
        } else {
            this.applyAmbiguous(transaction);
        }
        return true;
    }

    /**
     * Rejects a transaction whose inputs contradict the tracked stacks (different
     * signature or more items than tracked). An output may replace a differently
     * signed tracked stack only when that stack is itself an input in the same slot.
     */
    private boolean hasConsistentInputs(ItemTransaction transaction) {
        for (StackOccurrence input : transaction.inputs()) {
            ActiveLineage active = this.activeBySlot.get(input.slot());
            // Example: the slot tracks 10 items of one kind and the input claims 12, so the event
            // is rejected.
            if (active != null && (!active.stack().signature().equals(input.stack().signature())
                    || active.stack().count() < input.stack().count())) {
                return false;
            }
        }
        for (StackOccurrence output : transaction.outputs()) {
            ActiveLineage active = this.activeBySlot.get(output.slot());
            if (active != null && !active.stack().signature().equals(output.stack().signature())) {
                boolean replacedStackIsAnInput = transaction.inputs().stream().anyMatch(input ->
                        input.slot().equals(output.slot())
                                && input.stack().signature().equals(active.stack().signature()));
                if (!replacedStackIsAnInput) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An observation whose every output already equals the tracked stack in that
     * slot adds nothing and is skipped.
     */
    private boolean isRedundantObservation(ItemTransaction transaction) {
        if (transaction.type() != EventType.OBSERVED || transaction.outputs().isEmpty()) {
            return false;
        }
        return transaction.outputs().stream().allMatch(output -> {
            ActiveLineage active = this.activeBySlot.get(output.slot());
            return active != null && active.stack().equals(output.stack());
        });
    }

    /**
     * A single-slot MOVE or DROP that takes fewer items than the tracked source
     * stack holds is a partial transfer: the remainder keeps its lineage and the
     * moved part becomes a new lineage that inherits the involved history.
     */
    private boolean isInferredPartialTransfer(ItemTransaction transaction) {
        if (transaction.inputs().size() != 1 || transaction.outputs().size() != 1
                || (transaction.type() != EventType.MOVE && transaction.type() != EventType.DROP)) {
            return false;
        }
        StackOccurrence input = transaction.inputs().getFirst();
        ActiveLineage active = this.activeBySlot.get(input.slot());
        // Example: with 64 tracked, moving 16 qualifies; moving all 64 falls through to the later
        // checks in apply.
        return active != null && active.stack().count() > input.stack().count();
    }

    private void applyInferredPartialTransfer(ItemTransaction transaction) {
        StackOccurrence input = transaction.inputs().getFirst();
        StackOccurrence output = transaction.outputs().getFirst();
        ActiveLineage parent = this.activeBySlot.get(input.slot());
        // Falls back to ambiguous handling when no source lineage is tracked.
        if (parent == null) {
            this.applyAmbiguous(transaction);
            return;
        }
        // Leaves the remainder in the source slot under the parent's id, so the parent stays
        // active and is not superseded below.
        this.consume(input, parent);
        // Whatever already sat in the destination slot is absorbed: it becomes a second parent,
        // and its count is added when the signatures match.
        ActiveLineage destination = this.activeBySlot.remove(output.slot());
        Set<String> parents = new LinkedHashSet<>();
        parents.add(parent.lineageId());
        if (destination != null) {
            parents.add(destination.lineageId());
        }

        // Example: 64 tracked and 16 moved onto 8 of the same kind. The source keeps 48 and the
        // new child <eventId>:o:0 holds 24.
        ActiveLineage child = this.create(transaction, "o", 0, combinedStack(output, destination));
        this.inheritHistory(child.lineageId(), parents);
        this.activeBySlot.put(output.slot(), child);
        this.append(child.lineageId(), transaction, location(input), location(output));
        // Only the absorbed destination lineage ends here, and only if no other slot still holds
        // it.
        this.markEndedParentsSuperseded(parents, transaction.outputs());
    }

    /**
     * Superseded trails are hidden, and a null or blank query matches everything. Pinned trails
     * come first, then the most recently updated; trails with no events come last.
     */
    public List<TrailEntryView> search(String query) {
        String normalized = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        return this.trails.values().stream()
                .filter(trail -> !this.superseded.contains(trail.lineageId))
                .filter(trail -> normalized.isEmpty() || trail.searchText().contains(normalized))
                .sorted(Comparator.comparing((MutableTrail trail) -> !this.pinned.contains(trail.lineageId))
                        .thenComparing(MutableTrail::lastObservedAt, Comparator.reverseOrder()))
                .map(this::view)
                .toList();
    }

    public void setPinned(String lineageId, boolean isPinned) {
        if (isPinned) {
            this.pinned.add(lineageId);
        } else {
            this.pinned.remove(lineageId);
        }
    }

    public boolean isPinned(String lineageId) {
        return this.pinned.contains(lineageId);
    }

    /**
     * Checks only pinned ids that still have a trail, comparing against each trail's current
     * signature hash.
     */
    public boolean isSignaturePinned(String signatureHash) {
        return this.pinned.stream()
                .map(this.trails::get)
                .filter(Objects::nonNull)
                .anyMatch(trail -> trail.signatureHash.equals(signatureHash));
    }

    public boolean contains(String lineageId) {
        return this.trails.containsKey(lineageId);
    }

    /** Pins every trail whose signature hash matches. */
    public void pinMatchingSignature(String signatureHash) {
        // Superseded trails match too, so they get pinned even though search does not show them.
        this.trails.values().stream()
                .filter(trail -> trail.signatureHash.equals(signatureHash))
                .map(trail -> trail.lineageId)
                .forEach(this.pinned::add);
    }

    /**
     * Returns an unmodifiable snapshot that later pin changes do not affect.
     */
    public Set<String> pinnedIds() {
        return Set.copyOf(this.pinned);
    }

    /**
     * Also forgets accepted event ids, so the same transactions can be applied again from scratch.
     */
    public void clear() {
        this.trails.clear();
        this.activeBySlot.clear();
        this.pinned.clear();
        this.superseded.clear();
        this.appliedEventIds.clear();
    }

    /**
     * Takes the observed stack as given. A slot holding the same signature keeps its lineage and
     * takes the new count and display; anything else starts a new lineage <eventId>:o:<index>. A
     * lineage replaced here is not marked superseded.
     */
    private void applyObserved(ItemTransaction transaction) {
        for (int index = 0; index < transaction.outputs().size(); index++) {
            StackOccurrence output = transaction.outputs().get(index);
            ActiveLineage active = this.activeBySlot.get(output.slot());
            if (active == null || !active.stack().signature().equals(output.stack().signature())) {
                active = this.create(transaction, "o", index, output.stack());
                this.activeBySlot.put(output.slot(), active);
            } else {
                active = new ActiveLineage(active.lineageId(), output.stack());
                this.activeBySlot.put(output.slot(), active);
            }
            this.updateIdentity(active.lineageId(), output.stack());
            // The source is empty because an observation has no origin, so lastLocation becomes
            // this slot's description.
            this.append(active.lineageId(), transaction, "", location(output));
        }
    }

    /**
     * Treats one input and one output as the same lineage moving. An untracked source first gets a
     * placeholder lineage <eventId>:i:0.
     */
    private void applyContinuation(ItemTransaction transaction) {
        StackOccurrence input = transaction.inputs().getFirst();
        StackOccurrence output = transaction.outputs().getFirst();
        ActiveLineage active = this.activeBySlot.get(input.slot());
        if (active == null) {
            active = this.create(transaction, "i", 0, input.stack());
        }
        this.consume(input, active);
        // A change within one slot never counts as landing on another stack.
        ActiveLineage destination = input.slot().equals(output.slot()) ? null : this.activeBySlot.remove(output.slot());
        // Landing on a different lineage merges both into a new lineage, the same way a partial
        // transfer onto an occupied slot does.
        if (destination != null && !destination.lineageId().equals(active.lineageId())) {
            Set<String> parents = new LinkedHashSet<>();
            parents.add(active.lineageId());
            parents.add(destination.lineageId());
            ActiveLineage merged = this.create(transaction, "o", 0, combinedStack(output, destination));
            this.inheritHistory(merged.lineageId(), parents);
            this.activeBySlot.put(output.slot(), merged);
            this.append(merged.lineageId(), transaction, location(input), location(output));
            this.markEndedParentsSuperseded(parents, transaction.outputs());
            return;
        }

        // Otherwise the lineage keeps its id and takes the output stack. After a partial take, the
        // remainder stays in the input slot under the same id.
        ActiveLineage continued = new ActiveLineage(active.lineageId(), output.stack());
        this.activeBySlot.put(output.slot(), continued);
        this.updateIdentity(active.lineageId(), output.stack());
        this.append(active.lineageId(), transaction, location(input), location(output));
    }

    /**
     * Pairs each output with the first unused input lineage whose stack equals the output's, and
     * moves that lineage there. All input slots are cleared first, so an output with no equal
     * input, and any unmatched input, is left untracked. No lineage is superseded.
     */
    private void applySwap(ItemTransaction transaction) {
        Map<SlotRef, ActiveLineage> inputs = new LinkedHashMap<>();
        for (int index = 0; index < transaction.inputs().size(); index++) {
            StackOccurrence input = transaction.inputs().get(index);
            ActiveLineage active = this.activeBySlot.get(input.slot());
            if (active == null) {
                active = this.create(transaction, "i", index, input.stack());
            }
            inputs.put(input.slot(), active);
            this.activeBySlot.remove(input.slot());
        }
        Set<String> assigned = new LinkedHashSet<>();
        for (StackOccurrence output : transaction.outputs()) {
            ActiveLineage match = inputs.values().stream()
                    .filter(candidate -> !assigned.contains(candidate.lineageId()))
                    .filter(candidate -> candidate.stack().equals(output.stack()))
                    .findFirst()
                    .orElse(null);
            if (match == null) {
                continue;
            }
            assigned.add(match.lineageId());
            this.activeBySlot.put(output.slot(), new ActiveLineage(match.lineageId(), output.stack()));
            // The event's source is the slot the matched lineage came from, found by scanning the
            // input map.
            this.append(match.lineageId(), transaction, locationOf(inputs, match.lineageId()), location(output));
        }
    }

    /**
     * Each output becomes a new lineage <eventId>:o:<index> that inherits every input lineage plus
     * whatever stack it landed on.
     */
    private void applySplit(ItemTransaction transaction) {
        Set<String> parents = this.consumeInputs(transaction);
        Set<String> allParents = new LinkedHashSet<>(parents);
        for (int index = 0; index < transaction.outputs().size(); index++) {
            StackOccurrence output = transaction.outputs().get(index);
            ActiveLineage destination = this.activeBySlot.remove(output.slot());
            Set<String> outputParents = new LinkedHashSet<>(parents);
            if (destination != null) {
                outputParents.add(destination.lineageId());
                allParents.add(destination.lineageId());
            }
            ActiveLineage child = this.create(transaction, "o", index, combinedStack(output, destination));
            this.inheritHistory(child.lineageId(), outputParents);
            this.activeBySlot.put(output.slot(), child);
            this.append(child.lineageId(), transaction, firstInputLocation(transaction), location(output));
        }
        // Parents get the event only after the children have copied their histories, so a child
        // does not also inherit the parent's copy of this event.
        for (String parent : parents) {
            this.append(parent, transaction, firstInputLocation(transaction), firstInputLocation(transaction));
        }
        // A parent that kept a remainder in its slot stays visible.
        this.markEndedParentsSuperseded(allParents, transaction.outputs());
    }

    /**
     * Collects every destination lineage before creating any output. This way each merged output
     * inherits from all inputs and from the stacks at every output slot, not just its own.
     */
    private void applyMerge(ItemTransaction transaction) {
        Set<String> parents = this.consumeInputs(transaction);
        Map<SlotRef, StackState> destinationStacks = new HashMap<>();
        for (StackOccurrence output : transaction.outputs()) {
            ActiveLineage existing = this.activeBySlot.remove(output.slot());
            if (existing != null) {
                // parents is a fresh set from consumeInputs, so adding to it here has no effect
                // outside this method.
                parents.add(existing.lineageId());
                destinationStacks.put(output.slot(), existing.stack());
            }
        }
        for (int index = 0; index < transaction.outputs().size(); index++) {
            StackOccurrence output = transaction.outputs().get(index);
            StackState destination = destinationStacks.get(output.slot());
            // Example: 10 merged onto 20 of the same kind gives a new lineage holding 30.
            StackState mergedStack = combinedStack(output, destination);
            ActiveLineage merged = this.create(transaction, "o", index, mergedStack);
            this.inheritHistory(merged.lineageId(), parents);
            this.activeBySlot.put(output.slot(), merged);
            this.append(merged.lineageId(), transaction, firstInputLocation(transaction), location(output));
        }
        for (String parent : parents) {
            this.append(parent, transaction, firstInputLocation(transaction), firstOutputLocation(transaction));
        }
        this.markEndedParentsSuperseded(parents, transaction.outputs());
    }

    /**
     * Same shape as a split, except that parents record the move from the first input to the first
     * output.
     */
    private void applyAmbiguous(ItemTransaction transaction) {
        Set<String> inputs = this.consumeInputs(transaction);
        Set<String> allParents = new LinkedHashSet<>(inputs);
        for (int index = 0; index < transaction.outputs().size(); index++) {
            StackOccurrence output = transaction.outputs().get(index);
            ActiveLineage destination = this.activeBySlot.remove(output.slot());
            Set<String> outputParents = new LinkedHashSet<>(inputs);
            if (destination != null) {
                outputParents.add(destination.lineageId());
                allParents.add(destination.lineageId());
            }
            ActiveLineage active = this.create(transaction, "o", index, combinedStack(output, destination));
            this.inheritHistory(active.lineageId(), outputParents);
            this.activeBySlot.put(output.slot(), active);
            this.append(active.lineageId(), transaction, firstInputLocation(transaction), location(output));
        }
        for (String lineageId : inputs) {
            this.append(lineageId, transaction, firstInputLocation(transaction), firstOutputLocation(transaction));
        }
        this.markEndedParentsSuperseded(allParents, transaction.outputs());
    }

    /**
     * Handles events that produce new items. Tracked inputs are reduced and logged but not
     * superseded, and untracked inputs get no placeholder.
     */
    private void applyCreation(ItemTransaction transaction) {
        for (StackOccurrence input : transaction.inputs()) {
            ActiveLineage active = this.activeBySlot.get(input.slot());
            if (active != null) {
                this.consume(input, active);
                this.append(active.lineageId(), transaction, location(input), firstOutputLocation(transaction));
            }
        }
        for (int index = 0; index < transaction.outputs().size(); index++) {
            StackOccurrence output = transaction.outputs().get(index);
            ActiveLineage destination = this.activeBySlot.remove(output.slot());
            ActiveLineage created = this.create(transaction, "o", index, combinedStack(output, destination));
            if (destination != null) {
                this.inheritHistory(created.lineageId(), Set.of(destination.lineageId()));
                // The absorbed stack is hidden even if its lineage still occupies another slot.
                this.superseded.add(destination.lineageId());
            }
            this.activeBySlot.put(output.slot(), created);
            this.append(created.lineageId(), transaction, firstInputLocation(transaction), location(output));
        }
    }

    /**
     * Returns input lineage ids in input order and creates placeholders <eventId>:i:<index> for
     * untracked slots. A placeholder is consumed in full at once, so it leaves a trail record but
     * never an active slot.
     */
    private Set<String> consumeInputs(ItemTransaction transaction) {
        Set<String> lineages = new LinkedHashSet<>();
        for (int index = 0; index < transaction.inputs().size(); index++) {
            StackOccurrence input = transaction.inputs().get(index);
            ActiveLineage active = this.activeBySlot.get(input.slot());
            if (active == null) {
                active = this.create(transaction, "i", index, input.stack());
            }
            lineages.add(active.lineageId());
            this.consume(input, active);
        }
        return lineages;
    }

    /**
     * Example: with 64 tracked, taking 16 leaves 48 under the same id and refreshes the trail's
     * count; taking 64 clears the slot.
     */
    private void consume(StackOccurrence input, ActiveLineage active) {
        int remaining = active.stack().count() - input.stack().count();
        if (remaining > 0) {
            StackState remainingStack = active.stack().withCount(remaining);
            this.activeBySlot.put(input.slot(), new ActiveLineage(active.lineageId(), remainingStack));
            this.updateIdentity(active.lineageId(), remainingStack);
        } else {
            this.activeBySlot.remove(input.slot());
        }
    }

    /**
     * With no outputs nothing replaced the parents, so they stay visible even if no slot holds
     * them. Otherwise, a parent found in no slot is hidden from search.
     */
    private void markEndedParentsSuperseded(Set<String> parentIds, List<StackOccurrence> outputs) {
        if (outputs.isEmpty()) {
            return;
        }
        for (String parentId : parentIds) {
            boolean isStillActive = this.activeBySlot.values().stream()
                    .anyMatch(active -> active.lineageId().equals(parentId));
            if (!isStillActive) {
                this.superseded.add(parentId);
            }
        }
    }

    /** Adds the destination count only when its signature matches the output's. */
    private static StackState combinedStack(StackOccurrence output, ActiveLineage destination) {
        return combinedStack(output, destination == null ? null : destination.stack());
    }

    /**
     * Otherwise the output stack is used as reported, even if the slot held something of another
     * kind.
     */
    private static StackState combinedStack(StackOccurrence output, StackState destination) {
        if (destination != null && destination.signature().equals(output.stack().signature())) {
            return output.stack().withCount(destination.count() + output.stack().count());
        }
        return output.stack();
    }

    /**
     * Ids take the form <eventId>:<side>:<index>, with 'i' for input placeholders and 'o' for
     * outputs, so they are unique within an event. An existing trail with the same id is kept. The
     * returned lineage is not placed in any slot; callers do that.
     */
    private ActiveLineage create(ItemTransaction transaction, String side, int index, StackState stack) {
        String lineageId = transaction.eventId() + ":" + side + ":" + index;
        this.trails.computeIfAbsent(lineageId, ignored -> new MutableTrail(lineageId, stack));
        return new ActiveLineage(lineageId, stack);
    }

    private void append(String lineageId, ItemTransaction transaction, String source, String destination) {
        MutableTrail trail = this.trails.get(lineageId);
        if (trail == null) {
            return;
        }
        // A blank destination, as when an event has no outputs, falls back to the source.
        trail.lastLocation = !destination.isBlank() ? destination : source;
        // Trail confidence always follows the most recent event.
        trail.confidence = transaction.confidence();
        trail.events.add(new TrailEventView(transaction.observedAt(), transaction.type(), source, destination,
                transaction.confidence(), transaction.explanation()));
        while (trail.events.size() > MAX_EVENTS_PER_TRAIL) {
            trail.events.removeFirst();
        }
    }

    /**
     * Refreshes the cached identity and search fields after a lineage's stack changes.
     */
    private void updateIdentity(String lineageId, StackState stack) {
        MutableTrail trail = this.trails.get(lineageId);
        if (trail == null) {
            return;
        }
        trail.registryId = stack.signature().registryId();
        trail.signatureHash = stack.signature().sha256();
        trail.displayName = stack.display().displayName();
        trail.searchableDetails = searchableDetails(stack);
        // Falls back to an empty string when the signature has no "stack" component.
        trail.encodedStack = stack.signature().components().getOrDefault("stack", "");
        trail.count = stack.count();
    }

    private void inheritHistory(String lineageId, Set<String> parentIds) {
        MutableTrail child = this.trails.get(lineageId);
        if (child == null || parentIds.isEmpty()) {
            return;
        }
        // Events shared by several parents, such as history they both inherited, appear only once;
        // the result is ordered by time.
        List<TrailEventView> inherited = parentIds.stream()
                .map(this.trails::get)
                .filter(Objects::nonNull)
                .flatMap(parent -> parent.events.stream())
                .distinct()
                .sorted(Comparator.comparing(TrailEventView::observedAt))
                .toList();
        // Keeps the newest cap-minus-one events, so the event the caller appends next still fits.
        // Example: 300 inherited events give firstRetained 45, so 255 are kept.
        int firstRetained = Math.max(0, inherited.size() - MAX_EVENTS_PER_TRAIL + 1);
        child.events.addAll(inherited.subList(firstRetained, inherited.size()));
    }

    /**
     * One input and one output with non-ambiguous confidence, excluding the types that create or
     * re-derive lineages.
     */
    private static boolean isSimpleContinuation(ItemTransaction transaction) {
        return transaction.inputs().size() == 1 && transaction.outputs().size() == 1
                && transaction.confidence() != Confidence.AMBIGUOUS
                && transaction.type() != EventType.SPLIT
                && transaction.type() != EventType.MERGE
                && transaction.type() != EventType.CRAFT_RESULT
                && transaction.type() != EventType.CREATE
                && transaction.type() != EventType.UNKNOWN_CORRECTION
                && transaction.type() != EventType.COUNT_CHANGE;
    }

    /**
     * TrailEntryView copies the event list, so a view does not change as the trail grows.
     */
    private TrailEntryView view(MutableTrail trail) {
        return new TrailEntryView(trail.lineageId, trail.registryId, trail.displayName, trail.encodedStack, trail.count,
                trail.lastLocation, trail.confidence, this.pinned.contains(trail.lineageId), trail.events);
    }

    private static String location(StackOccurrence occurrence) {
        return describe(occurrence.slot().location(), occurrence.slot().slotIndex());
    }

    private static String firstInputLocation(ItemTransaction transaction) {
        return transaction.inputs().isEmpty() ? "" : location(transaction.inputs().getFirst());
    }

    private static String firstOutputLocation(ItemTransaction transaction) {
        return transaction.outputs().isEmpty() ? "" : location(transaction.outputs().getFirst());
    }

    /**
     * Finds the slot a lineage was taken from during a swap, or returns an empty string if there
     * is none.
     */
    private static String locationOf(Map<SlotRef, ActiveLineage> inputs, String lineageId) {
        return inputs.entrySet().stream()
                .filter(entry -> entry.getValue().lineageId().equals(lineageId))
                .map(entry -> describe(entry.getKey().location(), entry.getKey().slotIndex()))
                .findFirst()
                .orElse("");
    }

    /**
     * Player slots 0 to 8 show as hotbar 1 to 9: slot 3 becomes "Player hotbar 4" and slot 9
     * becomes "Player slot 9". Dropped positions are rounded to whole numbers.
     */
    public static String describe(Location location, int slotIndex) {
        if (location instanceof Location.PlayerSlotLocation) {
            return slotIndex < 9 ? "Player hotbar " + (slotIndex + 1) : "Player slot " + slotIndex;
        }
        if (location instanceof Location.EquipmentLocation equipment) {
            return "Equipment: " + equipment.equipmentSlot();
        }
        if (location instanceof Location.BlockContainerLocation block) {
            return block.containerKind() + " @ " + block.primaryPosition().x() + ", "
                    + block.primaryPosition().y() + ", " + block.primaryPosition().z();
        }
        if (location instanceof Location.EnderStorageLocation) {
            return "Ender storage";
        }
        if (location instanceof Location.DroppedWorldLocation dropped) {
            return "Dropped @ " + Math.round(dropped.x()) + ", " + Math.round(dropped.y())
                    + ", " + Math.round(dropped.z());
        }
        if (location instanceof Location.CraftingLocation) {
            return "Crafting";
        }
        if (location instanceof Location.CursorLocation) {
            return "Cursor";
        }
        if (location instanceof Location.EntityContainerLocation entity) {
            return entity.entityKind();
        }
        if (location instanceof Location.VirtualContainerLocation) {
            return "Unknown / virtual container";
        }
        if (location instanceof Location.UnknownLocation unknown) {
            return unknown.reason();
        }
        return "Unknown";
    }

    /**
     * Immutable pairing of a lineage with the stack it holds in one slot; every change replaces
     * the map entry.
     */
    private record ActiveLineage(String lineageId, StackState stack) {
    }

    /**
     * Per-lineage record stored in trails. updateIdentity refreshes its identity fields, append
     * sets its latest location and confidence, and it holds the capped event history.
     */
    private static final class MutableTrail {
        private final String lineageId;
        private final List<TrailEventView> events = new ArrayList<>();
        private String registryId;
        private String signatureHash;
        private String displayName;
        private String encodedStack;
        private int count;
        private String searchableDetails;
        /**
         * These defaults show until the first event is appended.
         */
        private String lastLocation = "Unknown";
        private Confidence confidence = Confidence.WEAK_INFERENCE;

        private MutableTrail(String lineageId, StackState stack) {
            this.lineageId = lineageId;
            this.registryId = stack.signature().registryId();
            this.signatureHash = stack.signature().sha256();
            this.displayName = stack.display().displayName();
            this.encodedStack = stack.signature().components().getOrDefault("stack", "");
            this.count = stack.count();
            this.searchableDetails = TrailCatalog.searchableDetails(stack);
        }

        /**
         * An empty history returns EPOCH, which puts such trails last in search.
         */
        private Instant lastObservedAt() {
            return this.events.isEmpty() ? Instant.EPOCH : this.events.getLast().observedAt();
        }

        /**
         * Lowercased to match the lowercased query in search.
         */
        private String searchText() {
            return (this.registryId + ' ' + this.displayName + ' ' + this.searchableDetails + ' ' + this.lastLocation)
                    .toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The custom name is blank when absent, and the canonical signature data is included as well.
     */
    private static String searchableDetails(StackState stack) {
        return String.join(" ", stack.display().searchableDetails())
                + ' ' + stack.display().customName().orElse("")
                + ' ' + stack.signature().canonicalData();
    }
}

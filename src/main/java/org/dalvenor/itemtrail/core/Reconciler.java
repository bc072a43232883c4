/*
 * Turns a before and after pair of inventory snapshots, plus an optional click intent, into a list
 * of item transactions. reconcile first finds the slots whose stack differs. It then runs
 * detectors in a fixed order: craft, two-slot swap, in-slot mutation, then intent-guided mutation.
 * Each detector claims the slots it explains in a shared handledSlots set. The remaining slots are
 * grouped by item signature, and classifyDelta turns each signature's per-slot losses and gains
 * into one transaction, using quantity balance, intent alignment and location kinds. Every
 * transaction carries the after snapshot's timestamp, a random id, a confidence level and a fixed
 * explanation.
 */
package org.dalvenor.itemtrail.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Converts observed synchronized inventory state changes into item transactions.
 * The class isolates conservative lineage logic from file IO and Minecraft APIs.
 */
public final class Reconciler {
    /**
     * Orders slots by the text of their location, then by index, so every detector and the delta
     * pass walk slots in a repeatable order. Because findChangedSlots uses it as a TreeSet
     * comparator, two SlotRefs whose locations print the same text and share an index collapse
     * into one entry there.
     */
    private static final Comparator<SlotRef> SLOT_ORDER = Comparator
        .comparing((SlotRef slot) -> slot.location().toString())
        .thenComparingInt(SlotRef::slotIndex);

    /** Reconciles two coherent observations around one local interaction. */
    public List<ItemTransaction> reconcile(
        final InventorySnapshot before,
        final Optional<ClickIntent> clickIntent,
        final InventorySnapshot after
    ) {
        // Both snapshots are mandatory. A null intent is accepted and treated like an empty
        // Optional on the next line, so the detectors below never see null.
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(after, "after");
        final Optional<ClickIntent> intent = clickIntent == null ? Optional.empty() : clickIntent;
        // Stacks are only compared when both observations come from one client session; otherwise
        // the call fails before any slot is read.
        if (!before.sessionId().equals(after.sessionId())) {
            throw new IllegalArgumentException("snapshots belong to different client sessions");
        }

        final Set<SlotRef> changedSlots = findChangedSlots(before.stacks(), after.stacks());
        // Identical snapshots, display data included, yield an empty list without running any
        // detector.
        if (changedSlots.isEmpty()) {
            return List.of();
        }

        final List<ItemTransaction> transactions = new ArrayList<>();
        // Shared by every stage below: each detector adds the slots it has explained, and later
        // stages skip those slots, so one slot change is not explained twice. The order of the
        // detector calls therefore decides which explanation wins.
        final Set<SlotRef> handledSlots = new HashSet<>();

        // Craft-result movement may use local intent before the broader
        // quantity delta analysis runs.
        detectCraftTransaction(before, after, changedSlots, handledSlots, intent)
            .ifPresent(transactions::add);
        // Runs only when exactly two slots changed in the whole observation.
        detectSwap(before, after, changedSlots, handledSlots).ifPresent(transactions::add);
        // May append several transactions, one for each slot whose item changed in place.
        detectSameSlotMutations(before, after, changedSlots, handledSlots, intent, transactions);
        detectIntentMutation(before, after, changedSlots, handledSlots, intent).ifPresent(transactions::add);

        // A TreeSet on ItemSignature's natural ordering removes duplicates and fixes the order in
        // which the per-signature transactions are appended.
        final Set<ItemSignature> signatures = new TreeSet<>();
        changedSlots.stream()
            .filter(slot -> !handledSlots.contains(slot))
            .forEach(slot -> {
                // Signatures from both the old and the new stack are collected, so an item that
                // only vanished or only appeared still gets its own delta.
                Optional.ofNullable(before.stacks().get(slot)).map(StackState::signature)
                    .ifPresent(signatures::add);
                Optional.ofNullable(after.stacks().get(slot)).map(StackState::signature)
                    .ifPresent(signatures::add);
            });

        for (final ItemSignature signature : signatures) {
            final Delta delta = calculateDelta(signature, before, after, changedSlots, handledSlots);
            // A signature can yield no delta, for example when a slot changed only in display data
            // while keeping its signature and count.
            if (delta.losses().isEmpty() && delta.gains().isEmpty()) {
                continue;
            }
            // Example: slot A held 10 of a signature and slot B was empty; afterwards A holds 6
            // and B holds 4. The delta is one loss of 4 at A leaving 6 and one gain of 4 at B onto
            // 0, which classifyDelta reports as a SPLIT.
            transactions.add(classifyDelta(delta, intent, after));
        }

        // Returns an unmodifiable copy so callers cannot change the result list.
        return List.copyOf(transactions);
    }

    /**
     * For a CRAFT intent, treats the intent's candidate sources as ingredient slots. Any amount
     * those slots lost becomes an input, and any amount gained by any changed slot, ingredient
     * slots included, becomes an output. A CRAFT_RESULT is produced only when both lists are
     * non-empty, and only then are the contributing slots claimed.
     */
    private static Optional<ItemTransaction> detectCraftTransaction(
        final InventorySnapshot before,
        final InventorySnapshot after,
        final Set<SlotRef> changedSlots,
        final Set<SlotRef> handledSlots,
        final Optional<ClickIntent> intent
    ) {
        final Optional<ClickIntent> craftIntent = intent
            .filter(value -> value.action() == ClickIntent.Action.CRAFT);
        if (craftIntent.isEmpty()) {
            return Optional.empty();
        }

        final Set<SlotRef> ingredientSlots = craftIntent.orElseThrow().candidateSources();
        final List<StackOccurrence> inputs = new ArrayList<>();
        final List<StackOccurrence> outputs = new ArrayList<>();

        // Sorting makes the order of inputs and outputs repeatable.
        for (final SlotRef slot : changedSlots.stream().sorted(SLOT_ORDER).toList()) {
            final StackState oldStack = before.stacks().get(slot);
            final StackState newStack = after.stacks().get(slot);
            if (ingredientSlots.contains(slot)) {
                consumedOccurrence(slot, oldStack, newStack).ifPresent(inputs::add);
            }
            gainedOccurrence(slot, oldStack, newStack).ifPresent(outputs::add);
        }

        // Without both a consumed ingredient and a gained output nothing is claimed. These slots
        // then fall through to the later detectors and to classifyDelta, which can still report a
        // craft through isCraftResult.
        if (inputs.isEmpty() || outputs.isEmpty()) {
            return Optional.empty();
        }
        // Only slots that contributed an input or an output are claimed; a changed slot that did
        // neither stays for the later stages.
        inputs.forEach(value -> handledSlots.add(value.slot()));
        outputs.forEach(value -> handledSlots.add(value.slot()));
        return Optional.of(transaction(
            after,
            EventType.CRAFT_RESULT,
            inputs,
            outputs,
            Confidence.STRONG_INFERENCE,
            "Observed crafting ingredients were consumed in the same synchronization window as the output."
        ));
    }

    /**
     * Returns the part of the old stack that left the slot. That is all of it when the slot
     * emptied or now holds another signature, and the difference when the same signature dropped.
     * It is nothing when the slot was empty before or did not shrink. Example: 5 before and 3
     * after of one signature gives an occurrence of 2.
     */
    private static Optional<StackOccurrence> consumedOccurrence(
        final SlotRef slot,
        final StackState before,
        final StackState after
    ) {
        if (before == null) {
            return Optional.empty();
        }
        if (after == null || !before.signature().equals(after.signature())) {
            return Optional.of(new StackOccurrence(slot, before));
        }
        // Also guarantees a positive difference below, since withCount rejects a count of zero or
        // less.
        if (after.count() >= before.count()) {
            return Optional.empty();
        }
        return Optional.of(new StackOccurrence(
            slot,
            before.withCount(before.count() - after.count())
        ));
    }

    /**
     * Mirror of consumedOccurrence for the new stack: a wholly new or replaced stack counts as
     * gained, and a same-signature increase from 2 to 7 yields an occurrence of 5.
     */
    private static Optional<StackOccurrence> gainedOccurrence(
        final SlotRef slot,
        final StackState before,
        final StackState after
    ) {
        if (after == null) {
            return Optional.empty();
        }
        if (before == null || !before.signature().equals(after.signature())) {
            return Optional.of(new StackOccurrence(slot, after));
        }
        if (after.count() <= before.count()) {
            return Optional.empty();
        }
        return Optional.of(new StackOccurrence(
            slot,
            after.withCount(after.count() - before.count())
        ));
    }

    /**
     * Builds the union of slot keys from both maps and drops each slot whose stacks are equal,
     * where a slot missing from a map counts as null. Record equality covers signature, count and
     * display data, so a display-only change still marks the slot as changed. The result is a
     * TreeSet sorted by SLOT_ORDER.
     */
    private static Set<SlotRef> findChangedSlots(
        final Map<SlotRef, StackState> before,
        final Map<SlotRef, StackState> after
    ) {
        final Set<SlotRef> slots = new TreeSet<>(SLOT_ORDER);
        slots.addAll(before.keySet());
        slots.addAll(after.keySet());
        slots.removeIf(slot -> Objects.equals(before.get(slot), after.get(slot)));
        return slots;
    }

    /**
     * Recognises two slots that traded complete stacks. Both must have been occupied before, and
     * each new stack must equal the other slot's old stack in signature, count and display data. A
     * swap with an empty slot or a partial exchange is therefore left for classifyDelta. Example:
     * A held 3 dirt and B one sword; afterwards A holds the sword and B the 3 dirt.
     */
    private static Optional<ItemTransaction> detectSwap(
        final InventorySnapshot before,
        final InventorySnapshot after,
        final Set<SlotRef> changedSlots,
        final Set<SlotRef> handledSlots
    ) {
        if (changedSlots.size() != 2) {
            return Optional.empty();
        }

        final List<SlotRef> slots = changedSlots.stream().sorted(SLOT_ORDER).toList();
        final SlotRef first = slots.get(0);
        final SlotRef second = slots.get(1);
        final StackState beforeFirst = before.stacks().get(first);
        final StackState beforeSecond = before.stacks().get(second);
        // A null new stack fails the equals checks, so an emptied slot never counts as part of a
        // swap.
        if (beforeFirst == null
            || beforeSecond == null
            || !beforeFirst.equals(after.stacks().get(second))
            || !beforeSecond.equals(after.stacks().get(first))) {
            return Optional.empty();
        }

        // Both slots are claimed so the delta pass does not report the same items as two separate
        // moves.
        handledSlots.addAll(slots);
        return Optional.of(transaction(
            after,
            EventType.SWAP,
            List.of(
                new StackOccurrence(first, beforeFirst),
                new StackOccurrence(second, beforeSecond)
            ),
            List.of(
                new StackOccurrence(second, beforeFirst),
                new StackOccurrence(first, beforeSecond)
            ),
            Confidence.EXACT_OBSERVED,
            "Two synchronized slots exchanged their complete stack states."
        ));
    }

    /**
     * Finds slots whose stack kept its registry id and count but changed signature, such as an
     * item whose components changed in place. Each is recorded as a MUTATE with the old and new
     * stack in the same slot. Slots already claimed, or empty on either side, are skipped.
     */
    private static void detectSameSlotMutations(
        final InventorySnapshot before,
        final InventorySnapshot after,
        final Set<SlotRef> changedSlots,
        final Set<SlotRef> handledSlots,
        final Optional<ClickIntent> intent,
        final List<ItemTransaction> transactions
    ) {
        for (final SlotRef slot : changedSlots.stream().sorted(SLOT_ORDER).toList()) {
            final StackState oldStack = before.stacks().get(slot);
            final StackState newStack = after.stacks().get(slot);
            if (handledSlots.contains(slot)
                || oldStack == null
                || newStack == null
                || oldStack.signature().equals(newStack.signature())
                || oldStack.count() != newStack.count()
                || !oldStack.signature().registryId().equals(newStack.signature().registryId())) {
                continue;
            }

            // A MUTATE intent with no candidate sources supports every slot; otherwise the slot
            // must be one of them. Any other intent, or none, leaves the result at WEAK_INFERENCE.
            final boolean intentSupportsMutation = intent
                .filter(value -> value.action() == ClickIntent.Action.MUTATE)
                .map(value -> value.candidateSources().isEmpty()
                    || value.candidateSources().contains(slot))
                .orElse(false);
            final Confidence confidence = intentSupportsMutation
                ? Confidence.STRONG_INFERENCE
                : Confidence.WEAK_INFERENCE;
            transactions.add(transaction(
                after,
                EventType.MUTATE,
                List.of(new StackOccurrence(slot, oldStack)),
                List.of(new StackOccurrence(slot, newStack)),
                confidence,
                intentSupportsMutation
                    ? "A matching local mutation intent connected two synchronized signatures."
                    : "The item type and quantity stayed in one slot while its components changed."
            ));
            // Claimed so that detectIntentMutation and the delta pass do not report the old and
            // new signatures again.
            handledSlots.add(slot);
        }
    }

    /**
     * Under a MUTATE intent, pairs one old stack with one new stack, possibly in different slots.
     * Sources are unhandled changed slots that held something before and lie inside the candidate
     * sources. Destinations are unhandled changed slots that hold something afterwards and lie
     * inside the candidate destinations; an empty candidate set allows every slot. A slot can be
     * both, so a same-slot change whose registry id differs can pair with itself here.
     */
    private static Optional<ItemTransaction> detectIntentMutation(
        final InventorySnapshot before,
        final InventorySnapshot after,
        final Set<SlotRef> changedSlots,
        final Set<SlotRef> handledSlots,
        final Optional<ClickIntent> intent
    ) {
        final Optional<ClickIntent> mutationIntent = intent
            .filter(value -> value.action() == ClickIntent.Action.MUTATE);
        if (mutationIntent.isEmpty()) {
            return Optional.empty();
        }
        final ClickIntent evidence = mutationIntent.orElseThrow();
        final List<SlotRef> sources = changedSlots.stream()
            .filter(slot -> !handledSlots.contains(slot))
            .filter(slot -> evidence.candidateSources().isEmpty()
                || evidence.candidateSources().contains(slot))
            .filter(slot -> before.stacks().containsKey(slot))
            .sorted(SLOT_ORDER)
            .toList();
        final List<SlotRef> destinations = changedSlots.stream()
            .filter(slot -> !handledSlots.contains(slot))
            .filter(slot -> evidence.candidateDestinations().isEmpty()
                || evidence.candidateDestinations().contains(slot))
            .filter(slot -> after.stacks().containsKey(slot))
            .sorted(SLOT_ORDER)
            .toList();

        // A mutation intent can only bridge two signatures when the pairing is
        // unique. Ambiguous choices remain independent, more truthful entries.
        final List<MutationPair> candidates = new ArrayList<>();
        for (final SlotRef source : sources) {
            for (final SlotRef destination : destinations) {
                final StackState oldStack = before.stacks().get(source);
                final StackState newStack = after.stacks().get(destination);
                // A candidate pair must change signature while keeping the count, for example one
                // item of one signature becoming one item of another.
                if (!oldStack.signature().equals(newStack.signature())
                    && oldStack.count() == newStack.count()) {
                    candidates.add(new MutationPair(source, destination));
                }
            }
        }
        // With no pair, or with two or more, nothing is claimed and every slot stays for the
        // per-signature classification.
        if (candidates.size() != 1) {
            return Optional.empty();
        }

        final MutationPair pair = candidates.getFirst();
        final StackState input = before.stacks().get(pair.source());
        final StackState output = after.stacks().get(pair.destination());
        // Claiming both ends keeps calculateDelta from also reporting the old signature as a loss
        // and the new one as a gain.
        handledSlots.add(pair.source());
        handledSlots.add(pair.destination());

        // A slot that emptied while holding the mutated output state must not
        // create a second fabricated loss transaction.
        changedSlots.stream()
            .filter(slot -> before.stacks().get(slot) != null && after.stacks().get(slot) == null)
            .filter(slot -> before.stacks().get(slot).equals(output))
            .forEach(handledSlots::add);

        return Optional.of(transaction(
            after,
            EventType.MUTATE,
            List.of(new StackOccurrence(pair.source(), input)),
            List.of(new StackOccurrence(pair.destination(), output)),
            Confidence.STRONG_INFERENCE,
            "A unique local mutation intent connected the old and new synchronized signatures."
        ));
    }

    /**
     * For one signature, walks the unhandled changed slots in SLOT_ORDER and counts that signature
     * in each slot before and after. An empty slot or another signature counts as 0. A drop
     * becomes a loss holding the removed amount plus the count left behind; a rise becomes a gain
     * holding the added amount plus the count already there. Example: 8 stone replaced by 3
     * cobblestone gives, for stone, a loss of 8 leaving 0.
     */
    private static Delta calculateDelta(
        final ItemSignature signature,
        final InventorySnapshot before,
        final InventorySnapshot after,
        final Set<SlotRef> changedSlots,
        final Set<SlotRef> handledSlots
    ) {
        final List<QuantityDelta> losses = new ArrayList<>();
        final List<QuantityDelta> gains = new ArrayList<>();
        for (final SlotRef slot : changedSlots.stream()
            .filter(value -> !handledSlots.contains(value))
            .sorted(SLOT_ORDER)
            .toList()) {
            final StackState beforeStack = before.stacks().get(slot);
            final StackState afterStack = after.stacks().get(slot);
            final int beforeCount = hasSignature(beforeStack, signature) ? beforeStack.count() : 0;
            final int afterCount = hasSignature(afterStack, signature) ? afterStack.count() : 0;
            if (beforeCount > afterCount) {
                // beforeStack is non-null here because beforeCount is positive, and withCount
                // keeps its display data. The third argument is the count left in the slot, which
                // isSplit and the CONSUME check read.
                losses.add(new QuantityDelta(slot, beforeStack.withCount(beforeCount - afterCount), afterCount));
            } else if (afterCount > beforeCount) {
                // Here the third argument is the count already in the slot before, which isMerge
                // reads.
                gains.add(new QuantityDelta(slot, afterStack.withCount(afterCount - beforeCount), beforeCount));
            }
        }

        return new Delta(List.copyOf(losses), List.copyOf(gains));
    }

    private static boolean hasSignature(final StackState stack, final ItemSignature signature) {
        return stack != null && stack.signature().equals(signature);
    }

    /**
     * Maps one signature's delta to a single transaction, choosing by quantity balance first. The
     * order is equal non-zero totals, then both sides with unequal totals, then losses only, then
     * gains only. Within each branch, intent actions and alignment are checked before the
     * fallbacks, so the order of the if statements decides the event type.
     */
    private static ItemTransaction classifyDelta(
        final Delta delta,
        final Optional<ClickIntent> intent,
        final InventorySnapshot after
    ) {
        final int lostQuantity = delta.losses().stream()
            .mapToInt(value -> value.stack().count())
            .sum();
        final int gainedQuantity = delta.gains().stream()
            .mapToInt(value -> value.stack().count())
            .sum();
        final List<StackOccurrence> inputs = occurrences(delta.losses());
        final List<StackOccurrence> outputs = occurrences(delta.gains());

        // True only when an intent exists and its candidate slots cover every loss slot and every
        // gain slot.
        final boolean aligned = intent.map(value -> aligns(value, delta)).orElse(false);
        // Quantity was conserved. Merge is checked before split, so A going from 10 to 6 while B
        // goes from 2 to 6 is a MERGE even though the single loss also left items behind.
        if (lostQuantity == gainedQuantity && lostQuantity > 0) {
            // Needs a CRAFT intent, a loss from a crafting location and at least one gain;
            // alignment is not required here.
            if (isCraftResult(intent, delta)) {
                return transaction(
                    after,
                    EventType.CRAFT_RESULT,
                    inputs,
                    outputs,
                    Confidence.STRONG_INFERENCE,
                    "A local crafting-result click was followed by synchronized output movement."
                );
            }

            final ClickIntent.Action action = intent.map(ClickIntent::action)
                .orElse(ClickIntent.Action.UNKNOWN);
            if (action == ClickIntent.Action.CREATE && aligned) {
                return transaction(
                    after,
                    EventType.CREATE,
                    inputs,
                    outputs,
                    Confidence.STRONG_INFERENCE,
                    "A synchronized trade result followed the matching local result-slot click."
                );
            }

            if (isMerge(delta)) {
                return transaction(
                    after,
                    EventType.MERGE,
                    inputs,
                    outputs,
                    Confidence.AMBIGUOUS,
                    "Multiple indistinguishable quantities merged; individual lineage is no longer exact."
                );
            }

            if (isSplit(delta)) {
                return transaction(
                    after,
                    EventType.SPLIT,
                    inputs,
                    outputs,
                    aligned ? Confidence.STRONG_INFERENCE : Confidence.WEAK_INFERENCE,
                    "One synchronized stack quantity branched into multiple observed stack states."
                );
            }

            // Reached only when the single loss emptied its slot and the single gain landed in an
            // empty slot, since isMerge and isSplit were both false; the whole stack moved
            // unchanged.
            if (delta.losses().size() == 1 && delta.gains().size() == 1) {
                return transaction(
                    after,
                    moveType(delta),
                    inputs,
                    outputs,
                    Confidence.EXACT_OBSERVED,
                    "A complete quantity disappeared from one synchronized slot and appeared in another."
                );
            }

            // Several losses and several gains with equal totals cannot be paired slot by slot.
            return transaction(
                after,
                EventType.MOVE,
                inputs,
                outputs,
                Confidence.AMBIGUOUS,
                "Several indistinguishable sources and destinations changed in the same observation window."
            );
        }

        // Both sides changed but the totals differ, for example 5 lost and 3 gained.
        if (lostQuantity > 0 && gainedQuantity > 0) {
            return transaction(
                after,
                EventType.COUNT_CHANGE,
                inputs,
                outputs,
                aligned ? Confidence.STRONG_INFERENCE : Confidence.WEAK_INFERENCE,
                "The observed quantity changed while part of the same signature moved between slots."
            );
        }

        // Only losses. Aligned drop and container-move intents take precedence, and their outputs
        // are guessed from the intent's destinations.
        if (lostQuantity > 0) {
            final ClickIntent.Action action = intent.map(ClickIntent::action)
                .orElse(ClickIntent.Action.UNKNOWN);
            if (action == ClickIntent.Action.DROP && aligned) {
                return transaction(
                    after,
                    EventType.DROP,
                    inputs,
                    inferredOutputs(delta, intent),
                    Confidence.STRONG_INFERENCE,
                    "A local drop intent was followed by the matching synchronized quantity loss."
                );
            }
            if ((action == ClickIntent.Action.MOVE || action == ClickIntent.Action.QUICK_MOVE) && aligned) {
                return transaction(
                    after,
                    EventType.MOVE,
                    inputs,
                    inferredOutputs(delta, intent),
                    Confidence.STRONG_INFERENCE,
                    "A local container move was followed by a synchronized source loss before the menu closed."
                );
            }

            // A loss whose slot still holds some of the signature means the stack shrank rather
            // than vanished; when every losing slot emptied, the items are recorded as untraced.
            final boolean partialCountChange = delta.losses().stream()
                .anyMatch(value -> value.previousQuantity() > 0);
            if (partialCountChange) {
                return transaction(
                    after,
                    EventType.CONSUME,
                    inputs,
                    outputs,
                    aligned ? Confidence.STRONG_INFERENCE : Confidence.WEAK_INFERENCE,
                    "A synchronized stack retained its signature with a lower quantity."
                );
            }

            return transaction(
                after,
                EventType.TRAIL_LOST,
                inputs,
                outputs,
                Confidence.LOST,
                "The stack vanished without enough evidence for a destination or consumption cause."
            );
        }

        // Only gains remain here, because the caller skips deltas with neither losses nor gains
        // and every delta count is positive.
        final ClickIntent.Action action = intent.map(ClickIntent::action)
            .orElse(ClickIntent.Action.UNKNOWN);
        if (action == ClickIntent.Action.PICKUP && aligned) {
            return transaction(
                after,
                EventType.PICKUP,
                inputs,
                outputs,
                Confidence.STRONG_INFERENCE,
                "A local pickup observation was followed by the matching synchronized quantity gain."
            );
        }
        if (action == ClickIntent.Action.CRAFT && aligned) {
            return transaction(
                after,
                EventType.CRAFT_RESULT,
                inputs,
                outputs,
                Confidence.STRONG_INFERENCE,
                "A crafting result intent was followed by the matching synchronized output."
            );
        }
        if (action == ClickIntent.Action.CREATE && aligned) {
            return transaction(
                after,
                EventType.CREATE,
                inputs,
                outputs,
                Confidence.STRONG_INFERENCE,
                "A known creation observation was followed by the matching synchronized output."
            );
        }

        // Any gain not backed by an aligned PICKUP, CRAFT or CREATE intent is recorded as an
        // unexplained correction.
        return transaction(
            after,
            EventType.UNKNOWN_CORRECTION,
            inputs,
            outputs,
            Confidence.WEAK_INFERENCE,
            "The server-visible state gained a stack without a matching observed source."
        );
    }

    /**
     * Guesses where dropped or moved items went: the first candidate destination in SLOT_ORDER
     * that is not one of the loss slots. Every lost stack is placed at that one slot. With no
     * intent, no candidates, or only source candidates, the outputs are empty.
     */
    private static List<StackOccurrence> inferredOutputs(
        final Delta delta,
        final Optional<ClickIntent> intent
    ) {
        if (delta.losses().isEmpty()) {
            return List.of();
        }
        final Set<SlotRef> sources = delta.losses().stream()
            .map(QuantityDelta::slot)
            .collect(Collectors.toSet());
        final Optional<SlotRef> destination = intent.stream()
            .flatMap(value -> value.candidateDestinations().stream())
            .filter(slot -> !sources.contains(slot))
            .sorted(SLOT_ORDER)
            .findFirst();
        if (destination.isEmpty()) {
            return List.of();
        }
        return delta.losses().stream()
            .map(loss -> new StackOccurrence(destination.orElseThrow(), loss.stack()))
            .toList();
    }

    /**
     * Called only with exactly one loss and one gain. World locations are checked before
     * equipment, so equipment moved straight to a dropped-world location counts as DROP, and an
     * item taken from the world into equipment counts as PICKUP.
     */
    private static EventType moveType(final Delta delta) {
        final Location source = delta.losses().get(0).slot().location();
        final Location destination = delta.gains().get(0).slot().location();
        if (source instanceof Location.DroppedWorldLocation) {
            return EventType.PICKUP;
        }
        if (destination instanceof Location.DroppedWorldLocation) {
            return EventType.DROP;
        }
        if (destination instanceof Location.EquipmentLocation) {
            return EventType.EQUIP;
        }
        if (source instanceof Location.EquipmentLocation) {
            return EventType.UNEQUIP;
        }
        return EventType.MOVE;
    }

    private static boolean isCraftResult(
        final Optional<ClickIntent> intent,
        final Delta delta
    ) {
        return intent
            .filter(value -> value.action() == ClickIntent.Action.CRAFT)
            .isPresent()
            && delta.losses().stream()
                .anyMatch(loss -> loss.slot().location() instanceof Location.CraftingLocation)
            && !delta.gains().isEmpty();
    }

    /**
     * A single loss that either fed several gains or left part of its stack behind.
     */
    private static boolean isSplit(final Delta delta) {
        return delta.losses().size() == 1
            && (delta.gains().size() > 1 || delta.losses().get(0).previousQuantity() > 0);
    }

    /**
     * A single gain fed by several losses, or landing on a slot that already held the signature.
     */
    private static boolean isMerge(final Delta delta) {
        return delta.gains().size() == 1
            && (delta.losses().size() > 1 || delta.gains().get(0).previousQuantity() > 0);
    }

    /**
     * An empty candidate set accepts any slot; otherwise every loss slot must be a candidate
     * source and every gain slot a candidate destination.
     */
    private static boolean aligns(final ClickIntent intent, final Delta delta) {
        final boolean sourcesAlign = intent.candidateSources().isEmpty()
            || delta.losses().stream().allMatch(value -> intent.candidateSources().contains(value.slot()));
        final boolean destinationsAlign = intent.candidateDestinations().isEmpty()
            || delta.gains().stream().allMatch(value -> intent.candidateDestinations().contains(value.slot()));
        return sourcesAlign && destinationsAlign;
    }

    /**
     * Drops the previous-quantity bookkeeping, keeping each slot with only the amount that
     * changed.
     */
    private static List<StackOccurrence> occurrences(final List<QuantityDelta> deltas) {
        return deltas.stream()
            .map(value -> new StackOccurrence(value.slot(), value.stack()))
            .toList();
    }

    /**
     * Each transaction gets a fresh random id and the after snapshot's timestamp, so reconciling
     * the same snapshots twice produces distinct ids.
     */
    private static ItemTransaction transaction(
        final InventorySnapshot after,
        final EventType type,
        final List<StackOccurrence> inputs,
        final List<StackOccurrence> outputs,
        final Confidence confidence,
        final String explanation
    ) {
        return new ItemTransaction(
            UUID.randomUUID(),
            after.timestamp(),
            type,
            inputs,
            outputs,
            confidence,
            explanation
        );
    }

    /**
     * stack carries only the changed amount. previousQuantity is the count left in the slot for a
     * loss and the count already present for a gain.
     */
    private record QuantityDelta(SlotRef slot, StackState stack, int previousQuantity) {
    }

    private record Delta(List<QuantityDelta> losses, List<QuantityDelta> gains) {
    }

    private record MutationPair(SlotRef source, SlotRef destination) {
    }
}

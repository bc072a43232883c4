/*
 * Passes click and block-interaction details from where they are recorded to the observer, which
 * reads them on later ticks. Only the newest click is kept, since each record replaces the one
 * before it, and take consumes it. A block interaction is staged first and then attached to a
 * menu's container id when that menu opens, but only if it is at most three seconds old. The
 * observer later removes it by container id, and it again has to pass the age check. The state is
 * static, in atomic references and a concurrent map, and clear empties all of it.
 */
package org.dalvenor.itemtrail.client.observation;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;

public final class ClickIntentBridge {
    private static final AtomicReference<ObservedClick> LATEST = new AtomicReference<>();
    private static final AtomicReference<ObservedBlockInteraction> LATEST_BLOCK = new AtomicReference<>();
    private static final Map<Integer, ObservedBlockInteraction> OPEN_MENU_BLOCKS = new ConcurrentHashMap<>();
    /**
     * The maximum age of a block interaction, three seconds in nanoseconds, checked both when it
     * is attached to a menu and when it is taken.
     */
    private static final long BLOCK_INTERACTION_TTL_NANOS = 3_000_000_000L;

    private ClickIntentBridge() {}

    public static void record(int containerId, int slot, int button, String clickType) {
        // A plain click has the STANDARD role, and its only source is the clicked slot.
        record(containerId, slot, button, clickType, SlotRole.STANDARD, Set.of(slot));
    }

    public static void record(int containerId, int slot, int button, String clickType, SlotRole slotRole, Set<Integer> sourceSlots) {
        LATEST.set(new ObservedClick(containerId, slot, button, clickType, slotRole, sourceSlots, System.nanoTime()));
    }

    public static ObservedClick take() {
        // getAndSet(null) means each recorded click is returned at most once, and a second take
        // returns null.
        return LATEST.getAndSet(null);
    }

    public static void recordBlockInteraction(BlockPos position) {
        // An immutable copy is stored, because a mutable BlockPos passed in could change after the
        // call.
        LATEST_BLOCK.set(new ObservedBlockInteraction(position.immutable(), System.nanoTime()));
    }

    public static void clearPendingBlockInteraction() {
        LATEST_BLOCK.set(null);
    }

    public static void associateBlockInteractionWithMenu(int containerId) {
        // The staged interaction is consumed even when it is too old, so a stale one can never
        // attach to a later menu.
        ObservedBlockInteraction interaction = LATEST_BLOCK.getAndSet(null);
        if (isRecent(interaction)) OPEN_MENU_BLOCKS.put(containerId, interaction);
    }

    public static ObservedBlockInteraction takeBlockInteractionForMenu(int containerId) {
        ObservedBlockInteraction interaction = OPEN_MENU_BLOCKS.remove(containerId);
        return isRecent(interaction) ? interaction : null;
    }

    private static boolean isRecent(ObservedBlockInteraction interaction) {
        // Example: recorded at nanoTime 1,000,000,000 and checked at 4,500,000,000 gives an age of
        // 3.5e9, which is more than 3e9, so it is not recent.
        return interaction != null && System.nanoTime() - interaction.observedAtNanos() <= BLOCK_INTERACTION_TTL_NANOS;
    }

    public enum SlotRole { STANDARD, CRAFT_OUTPUT, TRADE_OUTPUT, MUTATION_OUTPUT }
    public record ObservedClick(int containerId, int slot, int button, String clickType,
                                SlotRole slotRole, Set<Integer> sourceSlots, long observedAtNanos) {
        /**
         * Set.copyOf makes the source set unmodifiable and rejects null elements.
         */
        public ObservedClick { sourceSlots = Set.copyOf(sourceSlots); }
    }
    public record ObservedBlockInteraction(BlockPos position, long observedAtNanos) {}

    public static void clear() {
        LATEST.set(null);
        LATEST_BLOCK.set(null);
        OPEN_MENU_BLOCKS.clear();
    }
}

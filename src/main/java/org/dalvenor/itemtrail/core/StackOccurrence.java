package org.dalvenor.itemtrail.core;

import java.util.Objects;

/** A stack state located at a concrete slot inside a transaction. */
public record StackOccurrence(SlotRef slot, StackState stack) {
    /**
     * Both the slot and the stack are required.
     */
    public StackOccurrence {
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(stack, "stack");
    }
}

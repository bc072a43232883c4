/*
 * Immutable record of one stack change: input and output occurrences with their event type,
 * confidence and explanation, under an event id.
 */
package org.dalvenor.itemtrail.core;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** One reconciled change of item stacks, from its inputs to its outputs. */
public record ItemTransaction(
    UUID eventId,
    Instant observedAt,
    EventType type,
    List<StackOccurrence> inputs,
    List<StackOccurrence> outputs,
    Confidence confidence,
    String explanation
) {
    public ItemTransaction {
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(observedAt, "observedAt");
        Objects.requireNonNull(type, "type");
        // List.copyOf freezes the lists and throws on null elements; a null explanation becomes an
        // empty string.
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
        Objects.requireNonNull(confidence, "confidence");
        explanation = explanation == null ? "" : explanation;
    }
}

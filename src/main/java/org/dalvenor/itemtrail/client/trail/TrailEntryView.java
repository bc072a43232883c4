/*
 * Immutable snapshot of one trail returned by search, with identity, latest location, confidence,
 * pin state and history.
 */
package org.dalvenor.itemtrail.client.trail;

import java.util.List;

import org.dalvenor.itemtrail.core.Confidence;

public record TrailEntryView(
        String lineageId,
        String registryId,
        String displayName,
        String encodedStack,
        int count,
        String lastLocation,
        Confidence confidence,
        boolean pinned,
        List<TrailEventView> events
) {
    /**
     * A null encodedStack becomes empty, a non-positive count is rejected, and events are copied
     * into an unmodifiable list.
     */
    public TrailEntryView {
        encodedStack = encodedStack == null ? "" : encodedStack;
        if (count <= 0) {
            throw new IllegalArgumentException("count must be positive");
        }
        events = List.copyOf(events);
    }
}

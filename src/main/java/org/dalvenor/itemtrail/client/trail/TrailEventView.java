/*
 * One history entry: when and what happened to a stack, between which locations, how confidently
 * and why.
 */
package org.dalvenor.itemtrail.client.trail;

import java.time.Instant;

import org.dalvenor.itemtrail.core.Confidence;
import org.dalvenor.itemtrail.core.EventType;

public record TrailEventView(
        Instant observedAt,
        EventType type,
        String source,
        String destination,
        Confidence confidence,
        String explanation
) {
}

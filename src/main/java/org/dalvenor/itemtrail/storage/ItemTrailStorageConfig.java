/*
 * Validates persisted storage settings at construction. An unknown schema version or any value
 * outside its allowed range is rejected, so a configuration that was built has passed every bound.
 */
package org.dalvenor.itemtrail.storage;

import java.util.Objects;

public record ItemTrailStorageConfig(
        int schemaVersion,
        TrackingMode trackingMode,
        int unpinnedRetentionDays,
        long diskCapBytes,
        long maxSegmentBytes,
        int writerQueueCapacity,
        int maxIndexedLineages) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Only schema version 1 is accepted; any other value, older or newer, throws.
     */
    public ItemTrailStorageConfig {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported config schema version: " + schemaVersion);
        }
        Objects.requireNonNull(trackingMode, "trackingMode");
        if (unpinnedRetentionDays < 1 || unpinnedRetentionDays > 3650) {
            throw new IllegalArgumentException(
                    "unpinnedRetentionDays must be between 1 and 3650");
        }
        // 1024L * 1024L is 1 MiB (1,048,576 bytes); the L suffix keeps the arithmetic in long.
        if (diskCapBytes < 1024L * 1024L) {
            throw new IllegalArgumentException("diskCapBytes must be at least 1 MiB");
        }
        if (maxSegmentBytes < 1024L) {
            throw new IllegalArgumentException("maxSegmentBytes must be at least 1024");
        }
        if (writerQueueCapacity < 1 || writerQueueCapacity > 1_000_000) {
            throw new IllegalArgumentException("writerQueueCapacity is outside the safe range");
        }
        if (maxIndexedLineages < 1 || maxIndexedLineages > 10_000_000) {
            throw new IllegalArgumentException("maxIndexedLineages is outside the safe range");
        }
    }

    /**
     * SMART tracking, 30 days of unpinned retention and a 512 MiB disk cap (536,870,912 bytes).
     * Segment size and queue capacity come from JournalOptions, and up to 100,000 lineages are
     * indexed.
     */
    public static ItemTrailStorageConfig defaults() {
        return new ItemTrailStorageConfig(
                CURRENT_SCHEMA_VERSION,
                TrackingMode.SMART,
                30,
                512L * 1024L * 1024L,
                JournalOptions.DEFAULT_MAX_SEGMENT_BYTES,
                JournalOptions.DEFAULT_QUEUE_CAPACITY,
                100_000);
    }
}

/*
 * Bounds journal sizing. Segments are at least 1024 bytes, payloads 1 byte to 64 MiB, and queue
 * capacity is positive; only these lower and upper limits are checked, not how the values relate.
 */
package org.dalvenor.itemtrail.storage;

public record JournalOptions(
        long maxSegmentBytes,
        int maxPayloadBytes,
        int queueCapacity) {
    public static final long DEFAULT_MAX_SEGMENT_BYTES = 16L * 1024L * 1024L;
    public static final int DEFAULT_MAX_PAYLOAD_BYTES = 4 * 1024 * 1024;
    public static final int DEFAULT_QUEUE_CAPACITY = 4096;

    public JournalOptions {
        if (maxSegmentBytes < 1024) {
            throw new IllegalArgumentException("maxSegmentBytes must be at least 1024");
        }
        if (maxPayloadBytes < 1 || maxPayloadBytes > 64 * 1024 * 1024) {
            throw new IllegalArgumentException("maxPayloadBytes must be between 1 and 64 MiB");
        }
        if (queueCapacity < 1) {
            throw new IllegalArgumentException("queueCapacity must be positive");
        }
    }

    /**
     * 16 MiB segments, 4 MiB payloads and a 4096-command queue.
     */
    public static JournalOptions defaults() {
        return new JournalOptions(
                DEFAULT_MAX_SEGMENT_BYTES,
                DEFAULT_MAX_PAYLOAD_BYTES,
                DEFAULT_QUEUE_CAPACITY);
    }
}

/*
 * Immutable journal entry: a schema version that fits in 16 unsigned bits and a payload copied on
 * the way in and out.
 */
package org.dalvenor.itemtrail.storage;

import java.util.Arrays;

public record JournalRecord(int schemaVersion, byte[] payload) {
    public JournalRecord {
        if (schemaVersion < 1 || schemaVersion > 0xFFFF) {
            throw new IllegalArgumentException("schemaVersion must be between 1 and 65535");
        }
        // A null payload throws NullPointerException here.
        payload = Arrays.copyOf(payload, payload.length);
    }

    @Override
    public byte[] payload() {
        return Arrays.copyOf(payload, payload.length);
    }
}

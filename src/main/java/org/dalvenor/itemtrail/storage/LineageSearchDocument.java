/*
 * Validated snapshot of one item lineage as the search index stores it. The id, registry id and
 * display name must be non-blank, the signature 1 to 64 bytes and the timestamp non-negative.
 */
package org.dalvenor.itemtrail.storage;

import java.util.Arrays;
import java.util.Objects;

public record LineageSearchDocument(
        String lineageId,
        byte[] itemSignature,
        String registryItemId,
        String displayName,
        String lastKnownLocation,
        long observedAtEpochMillis) {

    public LineageSearchDocument {
        lineageId = requireText(lineageId, "lineageId");
        Objects.requireNonNull(itemSignature, "itemSignature");
        if (itemSignature.length == 0 || itemSignature.length > 64) {
            throw new IllegalArgumentException("itemSignature must contain between 1 and 64 bytes");
        }
        // Copied here and again in the accessor, so neither the caller nor the index's
        // SignatureKey shares a mutable array with the record.
        itemSignature = Arrays.copyOf(itemSignature, itemSignature.length);
        registryItemId = requireText(registryItemId, "registryItemId");
        displayName = requireText(displayName, "displayName");
        // A missing location is stored as an empty string, so readers never get null.
        lastKnownLocation = Objects.requireNonNullElse(lastKnownLocation, "");
        if (observedAtEpochMillis < 0) {
            throw new IllegalArgumentException("observedAtEpochMillis must not be negative");
        }
    }

    @Override
    public byte[] itemSignature() {
        return Arrays.copyOf(itemSignature, itemSignature.length);
    }

    /**
     * Null throws NullPointerException naming the field; blank or whitespace-only text throws
     * IllegalArgumentException.
     */
    private static String requireText(String value, String field) {
        Objects.requireNonNull(value, field);
        if (value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }
}

/*
 * Holds one slot's item as a non-null signature with a positive count, plus display data that a
 * null argument turns into DisplayData.EMPTY. Validation runs in the canonical constructor, so
 * every copy made through withCount is checked again. The nested DisplayData record likewise
 * replaces null parts with empty values and copies the details list.
 */
package org.dalvenor.itemtrail.core;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A server-observed quantity of one complete item signature in one slot. */
public record StackState(ItemSignature signature, int count, DisplayData display) {
    public StackState {
        Objects.requireNonNull(signature, "signature");
        if (count <= 0) {
            throw new IllegalArgumentException("count must be positive");
        }
        display = display == null ? DisplayData.EMPTY : display;
    }

    /**
     * Keeps signature and display; a count of zero or less throws.
     */
    public StackState withCount(final int newCount) {
        return new StackState(signature, newCount, display);
    }

    /** User-visible and searchable stack data that is useful but not identity. */
    public record DisplayData(
        String displayName,
        Optional<String> customName,
        List<String> searchableDetails
    ) {
        public static final DisplayData EMPTY = new DisplayData(
            "",
            Optional.empty(),
            List.of()
        );

        public DisplayData {
            displayName = displayName == null ? "" : displayName;
            customName = customName == null ? Optional.empty() : customName;
            searchableDetails = searchableDetails == null ? List.of() : List.copyOf(searchableDetails);
        }
    }
}

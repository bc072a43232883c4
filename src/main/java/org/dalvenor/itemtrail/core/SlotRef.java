package org.dalvenor.itemtrail.core;

import java.util.Objects;

/** One stable slot address within a Minecraft container or inventory. */
public record SlotRef(Location location, int slotIndex) {
    /**
     * Location is required and the index must be zero or greater.
     */
    public SlotRef {
        Objects.requireNonNull(location, "location");
        if (slotIndex < 0) {
            throw new IllegalArgumentException("slotIndex must not be negative");
        }
    }
}

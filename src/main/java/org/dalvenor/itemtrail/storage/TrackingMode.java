package org.dalvenor.itemtrail.storage;

/** Which transactions are journaled. */
public enum TrackingMode {
    EVERYTHING,
    SMART,
    PINNED_AND_SPECIAL_ONLY
}

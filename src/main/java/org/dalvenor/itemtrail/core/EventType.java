package org.dalvenor.itemtrail.core;

/** The kind of change that one item transaction records. */
public enum EventType {
    OBSERVED,
    MOVE,
    SWAP,
    SPLIT,
    MERGE,
    DROP,
    PICKUP,
    EQUIP,
    UNEQUIP,
    CONSUME,
    COUNT_CHANGE,
    CRAFT_RESULT,
    CREATE,
    MUTATE,
    UNKNOWN_CORRECTION,
    TRAIL_LOST
}

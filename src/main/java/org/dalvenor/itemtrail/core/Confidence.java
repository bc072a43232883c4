package org.dalvenor.itemtrail.core;

/** How certain the lineage of one transaction is. */
public enum Confidence {
    EXACT_OBSERVED,
    STRONG_INFERENCE,
    WEAK_INFERENCE,
    AMBIGUOUS,
    LOST
}

package org.dalvenor.itemtrail.client.persistence;

import java.util.Objects;

/** One opening of one world or server scope's history. */
public record TrailScopeTicket(String scopeName, long opening) {
    public TrailScopeTicket {
        Objects.requireNonNull(scopeName, "scopeName");
    }
}

/*
 * An IllegalStateException reporting a search index full of pinned lineages, naming the document
 * limit.
 */
package org.dalvenor.itemtrail.storage;

public final class SearchIndexCapacityException extends IllegalStateException {
    public SearchIndexCapacityException(int maxDocuments) {
        super("Search index is full of pinned lineages: " + maxDocuments);
    }
}

/*
 * An unchecked IllegalStateException with a fixed message.
 */
package org.dalvenor.itemtrail.storage;

public final class JournalQueueFullException extends IllegalStateException {
    public JournalQueueFullException() {
        super("Journal queue is full");
    }
}

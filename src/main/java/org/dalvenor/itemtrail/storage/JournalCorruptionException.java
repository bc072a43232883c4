/*
 * A checked IOException subtype that carries only a message.
 */
package org.dalvenor.itemtrail.storage;

import java.io.IOException;

public final class JournalCorruptionException extends IOException {
    public JournalCorruptionException(String message) {
        super(message);
    }
}

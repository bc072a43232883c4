/*
 * Separates histories by world: a singleplayer scope is keyed by a save identity and a multiplayer
 * scope by a server identity, each paired with the player's UUID. stableIdentity joins these
 * behind a mode prefix, so the same text used by both kinds never yields the same key. Both record
 * constructors reject a blank identity or a null profile.
 */
package org.dalvenor.itemtrail.core;

import java.util.Objects;
import java.util.UUID;

/** The isolation boundary for one local player's history. */
public sealed interface WorldScope
    permits WorldScope.Singleplayer, WorldScope.Multiplayer {

    String stableIdentity();

    /** Integrated-server save identity. */
    record Singleplayer(String saveIdentity, UUID playerProfile) implements WorldScope {
        public Singleplayer {
            requireText(saveIdentity, "saveIdentity");
            Objects.requireNonNull(playerProfile, "playerProfile");
        }

        @Override
        public String stableIdentity() {
            return "singleplayer:" + saveIdentity + ":" + playerProfile;
        }
    }

    /** Multiplayer server identity. */
    record Multiplayer(String serverIdentity, UUID playerProfile) implements WorldScope {
        public Multiplayer {
            requireText(serverIdentity, "serverIdentity");
            Objects.requireNonNull(playerProfile, "playerProfile");
        }

        @Override
        public String stableIdentity() {
            return "multiplayer:" + serverIdentity + ":" + playerProfile;
        }
    }

    /**
     * Shared by both records; null counts as blank.
     */
    private static void requireText(final String value, final String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
    }
}

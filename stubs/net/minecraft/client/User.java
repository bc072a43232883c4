// Stand-in for Minecraft's User: an offline player whose profile id comes from the name.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class User {
    private final UUID profileId;

    public User(String name) {
        this.profileId = UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getProfileId() {
        return profileId;
    }
}

/*
 * Derives a WorldScope for the current client session. A singleplayer world is keyed by a hash of
 * its absolute save path, a server by a hash of its remote address, and both are paired with the
 * player's profile id. directoryName hashes a scope's stable identity into a hex name, and all
 * hashing is SHA-256 rendered as hex.
 */
package org.dalvenor.itemtrail.client.observation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;

import org.dalvenor.itemtrail.core.WorldScope;

public final class WorldScopeResolver {
    public WorldScope resolve(Minecraft client) {
        final UUID profile = client.getUser().getProfileId();
        if (client.hasSingleplayerServer() && client.getSingleplayerServer() != null) {
            // The path is made absolute and normalised, so the same save reached through different
            // relative forms hashes the same.
            final String savePath = client.getSingleplayerServer()
                    .getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath()
                    .normalize()
                    .toString();
            // The "save" and "server" prefixes keep a save path and a server address with the same
            // text from producing the same hash.
            return new WorldScope.Singleplayer(hash("save\0" + savePath), profile);
        }
        // With no connection, every such session hashes the constant "unknown-server" and so
        // shares one scope per profile.
        String endpoint = "unknown-server";
        if (client.getConnection() != null) {
            endpoint = client.getConnection().getConnection().getRemoteAddress().toString();
        }
        return new WorldScope.Multiplayer(hash("server\0" + endpoint), profile);
    }

    public String directoryName(WorldScope scope) {
        return hash(scope.stableIdentity());
    }

    private static String hash(String value) {
        try {
            final byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which become 64 lowercase hex characters.
            return HexFormat.of().formatHex(bytes);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}

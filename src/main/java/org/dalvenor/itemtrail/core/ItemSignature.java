package org.dalvenor.itemtrail.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

/** The complete identity of an item stack: its registry id and its components, without the count. */
public record ItemSignature(String registryId, Map<String, String> components)
    implements Comparable<ItemSignature> {

    public ItemSignature {
        if (registryId == null || registryId.isBlank()) {
            throw new IllegalArgumentException("registryId must not be blank");
        }
        components = Collections.unmodifiableMap(new TreeMap<>(components));
    }

    public static ItemSignature of(final String registryId, final Map<String, String> components) {
        return new ItemSignature(registryId, components);
    }

    /** A stable text form: the registry id, then each component in key order. */
    public String canonicalData() {
        final StringBuilder data = new StringBuilder(registryId);
        components.forEach((key, value) -> data.append('\n').append(key).append('=').append(value));
        return data.toString();
    }

    /** The hex SHA-256 of {@link #canonicalData()}. */
    public String sha256() {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(canonicalData().getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    @Override
    public int compareTo(final ItemSignature other) {
        return canonicalData().compareTo(other.canonicalData());
    }
}

/*
 * Turns trail data into player-facing text. Event types and confidence levels become translation
 * keys built from their lowercased enum names. Raw location strings are parsed by prefix into
 * translated location phrases, and `route` joins two such phrases. Instants become either a fixed
 * date-time string or a coarse relative age. Every method is static, and the only shared state is
 * the immutable formatter.
 */
package org.dalvenor.itemtrail.client.ui.presentation;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.dalvenor.itemtrail.client.trail.TrailEntryView;
import org.dalvenor.itemtrail.client.trail.TrailEventView;
import org.dalvenor.itemtrail.core.Confidence;
import org.dalvenor.itemtrail.core.EventType;

/**
 * Shared text presentation for player-facing trail data.
 */
public final class TrailText {
    /**
     * Formats in the JVM's default time zone, so the same instant prints differently on machines
     * set to different zones; all fields are zero-padded, day first.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter
        .ofPattern("dd.MM.yyyy HH:mm:ss")
        .withZone(ZoneId.systemDefault());

    private TrailText() {
    }

    /**
     * `Locale.ROOT` keeps the lowercasing independent of the player's locale, so a constant named
     * `FOO_BAR` always maps to `itemtrail.event.foo_bar`.
     */
    public static Component event(EventType type) {
        return Component.translatable("itemtrail.event." + type.name().toLowerCase(Locale.ROOT));
    }

    public static Component confidence(Confidence confidence) {
        return Component.translatable("itemtrail.confidence." + confidence.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Prefixes are tested before the generic " @ " split, and the order matters: "Dropped @ 1 64
     * 2" would otherwise match the container branch with "Dropped" as the container kind.
     */
    public static Component location(String rawLocation) {
        if (rawLocation == null || rawLocation.isBlank()) {
            return Component.translatable("screen.itemtrail.location.unknown");
        }
        if (rawLocation.startsWith("Player hotbar ")) {
            return Component.translatable(
                "screen.itemtrail.location.hotbar",
                rawLocation.substring("Player hotbar ".length())
            );
        }
        if (rawLocation.startsWith("Player slot ")) {
            return Component.translatable(
                "screen.itemtrail.location.inventory",
                rawLocation.substring("Player slot ".length())
            );
        }
        // The slot text is appended to the key unchanged, so each possible slot string needs its
        // own `screen.itemtrail.equipment.*` entry.
        if (rawLocation.startsWith("Equipment: ")) {
            String slot = rawLocation.substring("Equipment: ".length());
            return Component.translatable(
                "screen.itemtrail.location.equipment",
                Component.translatable("screen.itemtrail.equipment." + slot)
            );
        }
        if (rawLocation.startsWith("Dropped @ ")) {
            return Component.translatable(
                "screen.itemtrail.location.dropped",
                rawLocation.substring("Dropped @ ".length())
            );
        }
        // Requiring a separator index above zero skips strings that begin with " @ ", which have
        // no container kind. For example, "minecraft:barrel @ 10, 64, -3" splits into kind
        // "minecraft:barrel" and coordinates "10, 64, -3".
        int coordinatesSeparator = rawLocation.indexOf(" @ ");
        if (coordinatesSeparator > 0) {
            String containerKind = rawLocation.substring(0, coordinatesSeparator);
            String coordinates = rawLocation.substring(coordinatesSeparator + " @ ".length());
            return Component.translatable(
                "screen.itemtrail.location.container",
                containerName(containerKind),
                coordinates
            );
        }
        // The remaining strings must match exactly; anything unrecognised is shown literally,
        // without translation.
        return switch (rawLocation) {
            case "Crafting" -> Component.translatable("screen.itemtrail.location.crafting");
            case "Ender storage" -> Component.translatable("screen.itemtrail.location.ender_storage");
            case "Cursor" -> Component.translatable("screen.itemtrail.location.cursor");
            case "Unknown / virtual container" -> Component.translatable("screen.itemtrail.location.virtual");
            case "Unknown" -> Component.translatable("screen.itemtrail.location.unknown");
            default -> Component.literal(rawLocation);
        };
    }

    /**
     * Chooses the phrase by which ends are non-blank: both gives a route, only one gives "at" or
     * "from", and neither gives the unknown-location text. `source()` and `destination()` must not
     * be null, because `isBlank` is called on them.
     */
    public static Component route(TrailEventView event) {
        boolean hasSource = !event.source().isBlank();
        boolean hasDestination = !event.destination().isBlank();
        if (hasSource && hasDestination) {
            return Component.translatable(
                "screen.itemtrail.route",
                location(event.source()),
                location(event.destination())
            );
        }
        if (hasDestination) {
            return Component.translatable("screen.itemtrail.at", location(event.destination()));
        }
        if (hasSource) {
            return Component.translatable("screen.itemtrail.from", location(event.source()));
        }
        return Component.translatable("screen.itemtrail.location.unknown");
    }

    public static String absoluteTime(Instant instant) {
        return DATE_TIME.format(instant);
    }

    /**
     * Ages are clamped at zero, so a future instant reads as "now". Integer division truncates, so
     * 7,199 seconds shows as 1 hour and 86,399 seconds as 23 hours.
     */
    public static Component relativeTime(Instant instant) {
        long seconds = Math.max(0L, Duration.between(instant, Instant.now()).getSeconds());
        if (seconds < 60L) {
            return Component.translatable("screen.itemtrail.time.now");
        }
        if (seconds < 3_600L) {
            return Component.translatable("screen.itemtrail.time.minutes", seconds / 60L);
        }
        if (seconds < 86_400L) {
            return Component.translatable("screen.itemtrail.time.hours", seconds / 3_600L);
        }
        return Component.translatable("screen.itemtrail.time.days", seconds / 86_400L);
    }

    /**
     * Takes the last element of the list as the latest sighting, so it relies on events being
     * stored oldest first. An empty trail yields the epoch, which `relativeTime` then shows as a
     * large number of days.
     */
    public static Instant lastSeen(TrailEntryView trail) {
        if (trail.events().isEmpty()) {
            return Instant.EPOCH;
        }
        return trail.events().get(trail.events().size() - 1).observedAt();
    }

    /**
     * Uses at most the first eight characters, uppercased. Shorter IDs are kept whole, and null or
     * blank IDs get a fixed placeholder of question marks.
     */
    public static String shortTraceId(String lineageId) {
        if (lineageId == null || lineageId.isBlank()) {
            return "????????";
        }
        return lineageId.substring(0, Math.min(8, lineageId.length())).toUpperCase(Locale.ROOT);
    }

    /**
     * Three registry IDs are matched exactly. Any other ID containing "shulker_box" shares one
     * generic shulker box name, and everything else is shown as the raw ID.
     */
    private static Component containerName(String registryId) {
        return switch (registryId) {
            case "minecraft:chest" -> Component.translatable("screen.itemtrail.container.chest");
            case "minecraft:trapped_chest" -> Component.translatable("screen.itemtrail.container.trapped_chest");
            case "minecraft:barrel" -> Component.translatable("screen.itemtrail.container.barrel");
            default -> registryId.contains("shulker_box")
                ? Component.translatable("screen.itemtrail.container.shulker_box")
                : Component.literal(registryId);
        };
    }
}

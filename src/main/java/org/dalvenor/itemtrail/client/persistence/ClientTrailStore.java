/*
 * Keeps item history for one world or server scope at a time on disk and mirrors it into the trail
 * catalog. open() drops the previous scope, replays the scope's journal into the catalog,
 * reapplies pins from pins.json, starts an asynchronous journal writer and returns a ticket.
 * append() must present that ticket, so callers holding an older one are ignored. Signature hashes
 * gathered from replayed and appended transactions are shared state that setPinned() filters to
 * rewrite pins.json. The tracking mode from config.json decides which transactions append()
 * journals.
 */
package org.dalvenor.itemtrail.client.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.dalvenor.itemtrail.client.trail.TrailCatalog;
import org.dalvenor.itemtrail.core.ItemTransaction;
import org.dalvenor.itemtrail.core.Location;
import org.dalvenor.itemtrail.core.StackOccurrence;
import org.dalvenor.itemtrail.core.StackState;
import org.dalvenor.itemtrail.storage.AsyncJournalWriter;
import org.dalvenor.itemtrail.storage.ItemTrailStorageConfig;
import org.dalvenor.itemtrail.storage.JournalOptions;
import org.dalvenor.itemtrail.storage.JournalRecord;
import org.dalvenor.itemtrail.storage.SegmentedJournal;
import org.dalvenor.itemtrail.storage.TrackingMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local history of one world or server at a time, under the game folder's {@code itemtrail/} folder.
 */
public final class ClientTrailStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("ItemTrail/Store");
    private static final int RECORD_SCHEMA_VERSION = 1;
    /**
     * Instants are written as ISO-8601 text. An Optional is written as a JSON array of zero or one
     * element, so Optional.empty() becomes [] and Optional.of(x) becomes [x]; reading takes the
     * element type from the field's declared type argument.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (instant, type, context) ->
                    new JsonPrimitive(instant.toString()))
            .registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (json, type, context) ->
                    Instant.parse(json.getAsString()))
            .registerTypeAdapter(Optional.class, (JsonSerializer<Optional<?>>) (optional, type, context) -> {
                JsonArray present = new JsonArray();
                optional.ifPresent(value -> present.add(context.serialize(value)));
                return present;
            })
            .registerTypeAdapter(Optional.class, (JsonDeserializer<Optional<?>>) (json, type, context) ->
                    json.getAsJsonArray().isEmpty() ? Optional.empty() : Optional.of(context.deserialize(
                            json.getAsJsonArray().get(0), ((ParameterizedType) type).getActualTypeArguments()[0])))
            .registerTypeAdapterFactory(new SealedRecordAdapterFactory())
            .create();

    private final Path root;
    private final TrailCatalog catalog;
    /**
     * Every signature hash seen since the scope was opened, in first-seen order, which is also the
     * order pins.json is written in.
     */
    private final Set<String> signatureHashes = new LinkedHashSet<>();
    private final Set<String> pinnedSignatures = new LinkedHashSet<>();
    private ItemTrailStorageConfig config;
    private TrailScopeTicket ticket;
    /**
     * Null when no scope is open or loading failed; append() then still notes signatures but
     * writes nothing.
     */
    private AsyncJournalWriter writer;
    /**
     * Counts every open(), so tickets differ even for the same scope name. Opening world twice
     * gives openings 1 and 2, and deleting its history reopens it as 3.
     */
    private long openings;

    /**
     * Without config.json the defaults live only in memory until the tracking mode changes; a
     * config.json Gson cannot parse makes the constructor throw.
     */
    public ClientTrailStore(Minecraft client, TrailCatalog catalog) throws IOException {
        this.root = client.gameDirectory.toPath().resolve("itemtrail");
        this.catalog = catalog;
        Files.createDirectories(root);
        Path configFile = root.resolve("config.json");
        this.config = Files.exists(configFile)
                ? GSON.fromJson(Files.readString(configFile), ItemTrailStorageConfig.class)
                : ItemTrailStorageConfig.defaults();
    }

    /** Closes any open scope, loads this scope's history into the catalog and opens its journal. */
    public TrailScopeTicket open(String scopeName) {
        // The previous scope is dropped first, so if loading below fails the catalog holds at most
        // what was replayed before the failure, never the old scope's trails.
        closeWriter();
        catalog.clear();
        signatureHashes.clear();
        pinnedSignatures.clear();
        Path scope = root.resolve(scopeName);
        Path journal = scope.resolve("journal");
        try {
            // pinnedSignatures is still empty during this replay, so rememberSignatures only
            // collects hashes here; saved pins are applied once every trail is rebuilt.
            for (JournalRecord record : SegmentedJournal.readAll(journal)) {
                ItemTransaction transaction = GSON.fromJson(
                        new String(record.payload(), StandardCharsets.UTF_8), ItemTransaction.class);
                rememberSignatures(transaction);
                catalog.apply(transaction);
            }
            Path pins = scope.resolve("pins.json");
            if (Files.exists(pins)) {
                pinnedSignatures.addAll(Arrays.asList(GSON.fromJson(Files.readString(pins), String[].class)));
                pinnedSignatures.forEach(catalog::pinMatchingSignature);
            }
            JournalOptions options = new JournalOptions(config.maxSegmentBytes(),
                    JournalOptions.DEFAULT_MAX_PAYLOAD_BYTES, config.writerQueueCapacity());
            writer = new AsyncJournalWriter(SegmentedJournal.open(journal, options),
                    config.writerQueueCapacity());
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load ItemTrail history for {}; new events are not saved", scopeName, exception);
        }
        ticket = new TrailScopeTicket(scopeName, ++openings);
        return ticket;
    }

    public TrailScopeTicket currentTicket() {
        return ticket;
    }

    /**
     * Tickets compare by scope name and opening number; after disconnectCurrent() no ticket
     * matches.
     */
    public boolean isReady(TrailScopeTicket scopeTicket) {
        return scopeTicket != null && scopeTicket.equals(ticket);
    }

    /** Journals a transaction of the current scope when the tracking mode keeps it. */
    public void append(TrailScopeTicket scopeTicket, ItemTransaction transaction) {
        if (!isReady(scopeTicket)) {
            return;
        }
        // Signatures are noted before the tracking-mode check, so stacks the mode leaves out of
        // the journal still take part in pinning.
        rememberSignatures(transaction);
        if (writer == null || !keeps(transaction)) {
            return;
        }
        byte[] payload = GSON.toJson(transaction).getBytes(StandardCharsets.UTF_8);
        // A refused record is only logged; the event is not retried.
        if (!writer.tryAppend(new JournalRecord(RECORD_SCHEMA_VERSION, payload))) {
            LOGGER.warn("ItemTrail journal did not take event {}", transaction.eventId(), writer.failure());
        }
    }

    public void setPinned(String lineageId, boolean pinned) {
        catalog.setPinned(lineageId, pinned);
        // With no scope open only the catalog changes, since there is no folder to save pins to.
        if (ticket == null) {
            return;
        }
        // The pin set is rebuilt from the hashes seen in this scope that the catalog now reports
        // pinned. A hash from pins.json that no replayed or appended transaction contained is
        // therefore left out of the rewritten file.
        pinnedSignatures.clear();
        signatureHashes.stream().filter(catalog::isSignaturePinned).forEach(pinnedSignatures::add);
        try {
            Path scope = root.resolve(ticket.scopeName());
            Files.createDirectories(scope);
            Files.writeString(scope.resolve("pins.json"), GSON.toJson(pinnedSignatures));
        } catch (IOException exception) {
            LOGGER.error("Could not save ItemTrail pins", exception);
        }
    }

    public TrackingMode trackingMode() {
        return config.trackingMode();
    }

    public void setTrackingMode(TrackingMode mode) {
        // The config is rebuilt with only the mode replaced. The open writer keeps its segment and
        // queue settings, and the new mode applies from the next append() through keeps().
        config = new ItemTrailStorageConfig(config.schemaVersion(), mode, config.unpinnedRetentionDays(),
                config.diskCapBytes(), config.maxSegmentBytes(), config.writerQueueCapacity(),
                config.maxIndexedLineages());
        try {
            Files.writeString(root.resolve("config.json"), GSON.toJson(config));
        } catch (IOException exception) {
            LOGGER.error("Could not save ItemTrail settings", exception);
        }
    }

    public void deleteCurrentHistory() {
        if (ticket != null) {
            deleteHistory(root.resolve(ticket.scopeName()));
        }
    }

    public void deleteAllHistory() {
        deleteHistory(root);
    }

    /**
     * Stops journaling and invalidates every ticket; the catalog keeps its trails until the next
     * open() or delete.
     */
    public void disconnectCurrent() {
        closeWriter();
        ticket = null;
    }

    public void close() {
        disconnectCurrent();
    }

    /** Deletes every scope folder below the given folder, then starts the open scope again empty. */
    private void deleteHistory(Path folder) {
        closeWriter();
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order visits children before their folder, for example
            // itemtrail/world/journal/segment-00000001.log before itemtrail/world/journal, so each
            // folder is empty when deleted. The root and config.json are skipped. The first failed
            // delete stops the loop.
            for (Path path : files.sorted(Comparator.reverseOrder()).toList()) {
                if (!path.equals(root) && !path.equals(root.resolve("config.json"))) {
                    Files.delete(path);
                }
            }
        } catch (IOException exception) {
            LOGGER.error("Could not delete ItemTrail history in {}", folder, exception);
        }
        // Reopening issues a new ticket, so tickets handed out before the delete stop being ready;
        // with no scope open only the catalog is emptied.
        if (ticket != null) {
            open(ticket.scopeName());
        } else {
            catalog.clear();
        }
    }

    /**
     * The reference is cleared even when close fails, so the next open() starts a new writer.
     */
    private void closeWriter() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException exception) {
            LOGGER.error("Could not close the ItemTrail journal", exception);
        }
        writer = null;
    }

    /** Notes the transaction's signatures; a new trail of a pinned signature is pinned too. */
    private void rememberSignatures(ItemTransaction transaction) {
        for (StackOccurrence occurrence : occurrences(transaction)) {
            String hash = occurrence.stack().signature().sha256();
            signatureHashes.add(hash);
            if (pinnedSignatures.contains(hash)) {
                catalog.pinMatchingSignature(hash);
            }
        }
    }

    private static List<StackOccurrence> occurrences(ItemTransaction transaction) {
        return Stream.concat(transaction.inputs().stream(), transaction.outputs().stream()).toList();
    }

    /**
     * EVERYTHING keeps each transaction. SMART drops only those whose stacks are all plain and all
     * in the player's inventory, equipment or cursor: moving a plain stack from the hotbar to the
     * main inventory is dropped, while moving it into a chest is kept. PINNED_AND_SPECIAL_ONLY
     * keeps any transaction with a non-plain stack or a pinned signature. A transaction with no
     * inputs or outputs counts as plain, so both of the last two modes drop it.
     */
    private boolean keeps(ItemTransaction transaction) {
        List<StackOccurrence> occurrences = occurrences(transaction);
        boolean allPlain = occurrences.stream().allMatch(occurrence -> isPlain(occurrence.stack()));
        return switch (config.trackingMode()) {
            case EVERYTHING -> true;
            case SMART -> !allPlain || !occurrences.stream().allMatch(occurrence ->
                    occurrence.slot().location() instanceof Location.PlayerSlotLocation
                            || occurrence.slot().location() instanceof Location.EquipmentLocation
                            || occurrence.slot().location() instanceof Location.CursorLocation);
            case PINNED_AND_SPECIAL_ONLY -> !allPlain || occurrences.stream().anyMatch(occurrence ->
                    catalog.isSignaturePinned(occurrence.stack().signature().sha256()));
        };
    }

    /** A stack with no custom name and no data components. */
    private static boolean isPlain(StackState stack) {
        // A signature with no "stack" entry counts as plain whatever its other entries are.
        return stack.display().customName().isEmpty()
                && !stack.signature().components().getOrDefault("stack", "").contains("\"components\"");
    }

    /** Writes a sealed interface's records as their simple name and their fields. */
    private static final class SealedRecordAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> sealedType = type.getRawType();
            // Returning null hands every other type back to Gson's other adapters, so the records
            // themselves are still written field by field.
            if (!sealedType.isInterface() || !sealedType.isSealed()) {
                return null;
            }
            return new TypeAdapter<>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    JsonObject json = new JsonObject();
                    json.addProperty("kind", value.getClass().getSimpleName());
                    // Serializing against the concrete record class reaches Gson's reflective
                    // adapter; the interface type would return this adapter again and recurse.
                    json.add("value", gson.toJsonTree(value, value.getClass()));
                    gson.toJson(json, out);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    // Parsing to a tree first lets kind be read before value, whatever order the
                    // keys have.
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    String kind = json.get("kind").getAsString();
                    // An unknown kind throws IOException, which Gson rethrows from GSON.fromJson
                    // as a runtime exception that open() catches.
                    Class<?> recordType = Arrays.stream(sealedType.getPermittedSubclasses())
                            .filter(candidate -> candidate.getSimpleName().equals(kind))
                            .findFirst()
                            .orElseThrow(() -> new IOException("Unknown " + sealedType.getSimpleName() + ": " + kind));
                    return (T) gson.fromJson(json.get("value"), recordType);
                }
            };
        }
    }
}

/*
 * Tests the segmented on-disk journal and its asynchronous writer inside a temporary directory.
 * Records go in through AsyncJournalWriter, are flushed, and are read back with
 * SegmentedJournal.readAll. The tests check record order across segment files, that a cut-off last
 * record is dropped while other byte damage is reported as corruption, and the payload limit. They
 * also check how the writer reports a failed write and a full queue, and which values
 * JournalOptions and ItemTrailStorageConfig refuse.
 */
package org.dalvenor.itemtrail.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SegmentedJournalTest {
    /**
     * The tests below show that 1024 is the smallest segment size accepted (1023 is refused) and
     * 512 the largest payload (513 is refused), so a few 200-byte records fill a segment.
     */
    private static final JournalOptions SMALL = new JournalOptions(1024, 512, 16);

    @TempDir
    Path directory;

    private static JournalRecord record(String text) {
        return new JournalRecord(1, text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> texts(List<JournalRecord> records) {
        return records.stream().map(record -> new String(record.payload(), StandardCharsets.UTF_8)).toList();
    }

    /**
     * Sorting by name gives a stable order, so getLast always picks the last file by name.
     */
    private List<Path> segments() throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return files.sorted().toList();
        }
    }

    /**
     * Each call opens the journal afresh, so a later call also tests reopening after earlier
     * writes. join() waits for the flush before close.
     */
    private void appendAll(String... texts) throws IOException {
        try (AsyncJournalWriter writer = new AsyncJournalWriter(SegmentedJournal.open(directory, SMALL), 16)) {
            for (String text : texts) {
                assertTrue(writer.tryAppend(record(text)));
            }
            writer.flushAsync().join();
        }
    }

    @Test
    void recordsWrittenThroughTheWriterReadBackInOrderAcrossSegments() throws IOException {
        String[] texts = new String[12];
        for (int index = 0; index < texts.length; index++) {
            // Twelve texts of about 203 bytes make roughly 2.4 KB, more than one 1024-byte segment
            // can hold, so the journal must roll over.
            texts[index] = index + "-" + "x".repeat(200);
        }
        appendAll(texts);
        assertTrue(segments().size() > 1, segments()::toString);
        // The cap holds for each whole file, framing included, not only for the payloads.
        assertTrue(segments().stream().allMatch(segment -> segment.toFile().length() <= 1024));
        assertEquals(List.of(texts), texts(SegmentedJournal.readAll(directory)));
    }

    @Test
    void aTornTailIsDroppedAndWritingGoesOnAfterTheLastWholeRecord() throws IOException {
        appendAll("first", "second");
        Path segment = segments().getLast();
        try (FileChannel channel = FileChannel.open(segment, StandardOpenOption.WRITE)) {
            // Cutting the last 3 bytes leaves "second" incomplete, which readAll treats as a torn
            // tail.
            channel.truncate(channel.size() - 3);
        }
        assertEquals(List.of("first"), texts(SegmentedJournal.readAll(directory)));
        // Reopening resumes after "first", so "third" follows it and the cut-off bytes are never
        // read back.
        appendAll("third");
        assertEquals(List.of("first", "third"), texts(SegmentedJournal.readAll(directory)));
    }

    @Test
    void damageOtherThanATornTailIsCorruption() throws IOException {
        appendAll("first", "second");
        Path segment = segments().getLast();
        byte[] bytes = Files.readAllBytes(segment);
        // A single flipped bit inside the file, not at its end, is not a torn tail, so both
        // reading and opening must refuse the journal.
        bytes[12] ^= 0x01;
        Files.write(segment, bytes);
        assertThrows(JournalCorruptionException.class, () -> SegmentedJournal.readAll(directory));
        assertThrows(JournalCorruptionException.class, () -> SegmentedJournal.open(directory, SMALL));
    }

    @Test
    void refusesAPayloadOverTheLimitAndTheWriterReportsItsFailure() throws IOException, InterruptedException {
        try (SegmentedJournal journal = SegmentedJournal.open(directory, SMALL)) {
            // 513 bytes is one over the 512-byte payload limit.
            assertThrows(IllegalArgumentException.class, () -> journal.append(record("x".repeat(513))));
        }
        AsyncJournalWriter writer = new AsyncJournalWriter(SegmentedJournal.open(directory, SMALL), 4);
        // tryAppend only queues the record, so it still returns true; the payload is refused
        // later, on the writer's own thread.
        assertTrue(writer.tryAppend(record("x".repeat(513))));
        // Polls up to 250 times at 20 ms, about 5 s, until the writer records its failure.
        for (int attempt = 0; attempt < 250 && writer.failure() == null; attempt++) {
            Thread.sleep(20);
        }
        // Once failed, the writer completes the flush exceptionally with the original
        // IllegalArgumentException as its cause.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> writer.flushAsync().get(5, TimeUnit.SECONDS));
        assertInstanceOf(IllegalArgumentException.class, failed.getCause());
        // After a failure the writer accepts no more records, and close throws an IOException.
        assertFalse(writer.tryAppend(record("after")));
        assertThrows(IOException.class, writer::close);
    }

    @Test
    void theWriterReportsAFullQueue() throws IOException, InterruptedException {
        SegmentedJournal journal = SegmentedJournal.open(directory, SMALL);
        // Queue capacity 1, so it fills after very few records.
        AsyncJournalWriter writer = new AsyncJournalWriter(journal, 1);
        synchronized (journal) {
            // The worker takes one record and waits for the journal; the queue behind it fills up.
            for (int attempt = 0; attempt < 100 && writer.tryAppend(record("queued")); attempt++) {
                // The loop ends at the first refused tryAppend, or after 100 tries.
                Thread.sleep(20);
            }
            // With the queue full, the flush future fails with JournalQueueFullException as its
            // cause.
            ExecutionException full = assertThrows(ExecutionException.class,
                    () -> writer.flushAsync().get(5, TimeUnit.SECONDS));
            assertInstanceOf(JournalQueueFullException.class, full.getCause());
        }
        // Releasing the monitor lets the worker drain the queue, so close returns normally and the
        // queued records reach disk.
        writer.close();
        assertFalse(SegmentedJournal.readAll(directory).isEmpty());
    }

    @Test
    void optionsAndConfigHaveValidDefaultsAndRefuseUnsafeValues() {
        assertEquals(JournalOptions.DEFAULT_MAX_SEGMENT_BYTES, JournalOptions.defaults().maxSegmentBytes());
        assertEquals(TrackingMode.SMART, ItemTrailStorageConfig.defaults().trackingMode());
        // 1023 is one byte under the smallest segment size accepted.
        assertThrows(IllegalArgumentException.class, () -> new JournalOptions(1023, 1, 1));
        // A zero payload limit is refused.
        assertThrows(IllegalArgumentException.class, () -> new JournalOptions(1024, 0, 1));
        ItemTrailStorageConfig defaults = ItemTrailStorageConfig.defaults();
        // The first value 2 is refused, and on the next line a third value of 0 is refused; the
        // other arguments come from the defaults or are set to 1.
        assertThrows(IllegalArgumentException.class, () -> new ItemTrailStorageConfig(2, TrackingMode.SMART,
                30, defaults.diskCapBytes(), defaults.maxSegmentBytes(), 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new ItemTrailStorageConfig(1, TrackingMode.SMART,
                0, defaults.diskCapBytes(), defaults.maxSegmentBytes(), 1, 1));
    }
}

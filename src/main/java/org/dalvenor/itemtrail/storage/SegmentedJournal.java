/*
 * Stores byte records in numbered segment files that are only appended to, and reads them back
 * with a checksum check. open() trims a record cut short at the end of the newest segment and
 * continues appending there. append() frames each record, moves to a new segment when the size
 * limit would be passed, and writes the frame. readAll() works on the folder without an open
 * instance. The frame append() writes is the one scan() parses, so the two must change together.
 */
package org.dalvenor.itemtrail.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Append-only journal in numbered segment files. Each record is framed as its payload length,
 * its schema version and the CRC32 of both, followed by the payload.
 */
public final class SegmentedJournal implements AutoCloseable {
    /**
     * 10 bytes: a 4-byte length, a 2-byte schema version and a 4-byte CRC32.
     */
    private static final int HEADER_BYTES = Integer.BYTES + Short.BYTES + Integer.BYTES;
    private static final String SEGMENT_PREFIX = "segment-";
    private static final String SEGMENT_SUFFIX = ".log";

    private final Path directory;
    private final JournalOptions options;
    private int segmentNumber;
    private FileChannel segment;

    private SegmentedJournal(Path directory, JournalOptions options, int segmentNumber) throws IOException {
        this.directory = directory;
        this.options = options;
        this.segmentNumber = segmentNumber;
        this.segment = openSegment(segmentNumber);
    }

    /** Opens the journal for appending, dropping a record cut short at the end of the newest segment. */
    public static SegmentedJournal open(Path directory, JournalOptions options) throws IOException {
        Objects.requireNonNull(options, "options");
        Files.createDirectories(directory);
        List<Path> segments = segments(directory);
        if (segments.isEmpty()) {
            return new SegmentedJournal(directory, options, 1);
        }
        // Zero-padded eight-digit numbers make file-name order numeric, e.g. segment-00000009.log
        // sorts before segment-00000010.log.
        Path newest = segments.getLast();
        long validLength = scan(newest, true, new ArrayList<>());
        try (FileChannel channel = FileChannel.open(newest, StandardOpenOption.WRITE)) {
            // A record torn by an interrupted write is cut off, so the next append starts on a
            // record boundary. For example, a 1,000-byte file whose last whole record ends at 970
            // is truncated to 970.
            channel.truncate(validLength);
        }
        return new SegmentedJournal(directory, options, segmentNumber(newest));
    }

    /** Reads every whole record of the journal in the given folder, oldest first. */
    public static List<JournalRecord> readAll(Path directory) throws IOException {
        List<JournalRecord> records = new ArrayList<>();
        if (!Files.isDirectory(directory)) {
            return records;
        }
        List<Path> segments = segments(directory);
        for (Path segment : segments) {
            // Only the newest segment may end in a cut-short record; one in an older segment is
            // treated as corruption and throws.
            scan(segment, segment.equals(segments.getLast()), records);
        }
        return records;
    }

    public synchronized void append(JournalRecord record) throws IOException {
        byte[] payload = record.payload();
        // Checked before anything is written, so an oversized record leaves the segment untouched.
        if (payload.length > options.maxPayloadBytes()) {
            throw new IllegalArgumentException("Journal payload exceeds " + options.maxPayloadBytes() + " bytes");
        }
        ByteBuffer frame = ByteBuffer.allocate(HEADER_BYTES + payload.length);
        // The version is stored as a short and read back unsigned; a version of 0 would be
        // rejected on read.
        frame.putInt(payload.length).putShort((short) record.schemaVersion())
                .putInt(checksum(record.schemaVersion(), payload)).put(payload).flip();
        // A new segment is opened only when the current one already has data, so a frame larger
        // than maxSegmentBytes still goes into an empty segment. With a 1,000-byte limit, a
        // 900-byte segment and a 150-byte frame, the frame starts the next segment.
        if (segment.size() > 0 && segment.size() + frame.remaining() > options.maxSegmentBytes()) {
            segment.close();
            segmentNumber++;
            segment = openSegment(segmentNumber);
        }
        // A channel write may take only part of the buffer, so it loops until the whole frame is
        // out.
        while (frame.hasRemaining()) {
            segment.write(frame);
        }
    }

    public synchronized void flush() throws IOException {
        segment.force(true);
    }

    @Override
    public synchronized void close() throws IOException {
        if (segment.isOpen()) {
            segment.force(true);
            segment.close();
        }
    }

    private FileChannel openSegment(int number) throws IOException {
        Path path = directory.resolve(String.format("%s%08d%s", SEGMENT_PREFIX, number, SEGMENT_SUFFIX));
        return FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
    }

    /** Adds the segment's whole records to the list and returns the length they take. */
    private static long scan(Path segment, boolean isNewest, List<JournalRecord> records) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(segment));
        while (data.hasRemaining()) {
            int start = data.position();
            // Fewer than 10 bytes left means the header itself was cut short.
            if (data.remaining() < HEADER_BYTES) {
                return tornTail(segment, isNewest, start);
            }
            int length = data.getInt();
            int schemaVersion = Short.toUnsignedInt(data.getShort());
            int storedChecksum = data.getInt();
            // A header append() could not have produced throws, even in the newest segment, rather
            // than being trimmed as a torn tail.
            if (length < 0 || schemaVersion < 1) {
                throw new JournalCorruptionException("Impossible record header in " + segment + " at " + start);
            }
            if (data.remaining() < length) {
                return tornTail(segment, isNewest, start);
            }
            byte[] payload = new byte[length];
            data.get(payload);
            // A checksum mismatch throws even in the newest segment.
            if (checksum(schemaVersion, payload) != storedChecksum) {
                throw new JournalCorruptionException("Checksum mismatch in " + segment + " at " + start);
            }
            records.add(new JournalRecord(schemaVersion, payload));
        }
        return data.position();
    }

    private static long tornTail(Path segment, boolean isNewest, int start) throws JournalCorruptionException {
        if (!isNewest) {
            throw new JournalCorruptionException("Record cut short in older segment " + segment + " at " + start);
        }
        return start;
    }

    private static int checksum(int schemaVersion, byte[] payload) {
        CRC32 crc = new CRC32();
        // The CRC covers the length and version exactly as the header stores them, plus the
        // payload, so a changed length or version fails the check too; the (int) cast keeps the
        // low 32 bits that putInt stores.
        crc.update(ByteBuffer.allocate(Integer.BYTES + Short.BYTES).putInt(payload.length)
                .putShort((short) schemaVersion).array());
        crc.update(payload);
        return (int) crc.getValue();
    }

    private static List<Path> segments(Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(path -> path.getFileName().toString().startsWith(SEGMENT_PREFIX)
                            && path.getFileName().toString().endsWith(SEGMENT_SUFFIX))
                    .sorted()
                    .toList();
        }
    }

    private static int segmentNumber(Path segment) {
        String name = segment.getFileName().toString();
        // Strips prefix and suffix: segment-00000042.log gives 42.
        return Integer.parseInt(name.substring(SEGMENT_PREFIX.length(), name.length() - SEGMENT_SUFFIX.length()));
    }
}

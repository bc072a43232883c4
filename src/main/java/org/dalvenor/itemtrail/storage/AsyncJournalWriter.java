/*
 * Moves journal writes off the caller's thread onto one daemon worker, which drains a bounded
 * queue of append, flush and close commands strictly in order. Appends are fire-and-forget. They
 * are refused when the queue is full, the writer is closing or a failure has been recorded. Flush
 * and close hand back futures that the worker completes after the journal call returns. The first
 * throwable on the worker is kept in a shared reference; queued completions are failed, the
 * journal is closed and the thread stops. Every later call refuses work or reports that failure.
 */
package org.dalvenor.itemtrail.storage;

import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class AsyncJournalWriter implements AutoCloseable {
    private final SegmentedJournal journal;
    private final ArrayBlockingQueue<Command> commands;
    /**
     * Holds only the first worker failure; compareAndSet in run keeps later errors from replacing
     * it.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private final Thread worker;
    /**
     * Volatile so producer threads see a started close and stop enqueuing.
     */
    private volatile boolean isClosing;

    public AsyncJournalWriter(SegmentedJournal journal, int queueCapacity) {
        this.journal = Objects.requireNonNull(journal, "journal");
        if (queueCapacity < 1) {
            throw new IllegalArgumentException("queueCapacity must be positive");
        }
        this.commands = new ArrayBlockingQueue<>(queueCapacity);
        // The worker starts in the constructor and owns the journal from then on; daemon so a
        // writer that is never closed does not keep the JVM alive.
        this.worker = Thread.ofPlatform()
                .name("itemtrail-journal-writer")
                .daemon(true)
                .start(this::run);
    }

    /**
     * Never blocks: a full queue returns false and the caller must drop or retry. An accepted
     * record is still discarded if the worker fails before reaching it.
     */
    public boolean tryAppend(JournalRecord record) {
        Objects.requireNonNull(record, "record");
        if (isClosing || failure.get() != null) {
            return false;
        }
        return commands.offer(new AppendCommand(record));
    }

    public CompletableFuture<Void> flushAsync() {
        Throwable currentFailure = failure.get();
        if (currentFailure != null) {
            return CompletableFuture.failedFuture(currentFailure);
        }
        if (isClosing) {
            return CompletableFuture.failedFuture(new IllegalStateException("Writer is closing"));
        }

        CompletableFuture<Void> completion = new CompletableFuture<>();
        // A full queue fails the future at once with JournalQueueFullException rather than waiting
        // for space.
        if (!commands.offer(new FlushCommand(completion))) {
            completion.completeExceptionally(new JournalQueueFullException());
        } else if (failure.get() != null) {
            completion.completeExceptionally(failure.get());
        }
        return completion;
    }

    public Throwable failure() {
        return failure.get();
    }

    @Override
    public void close() throws IOException {
        close(Duration.ofSeconds(10));
    }

    /**
     * Only the first call enqueues a close and waits for it. The wait and the later join each get
     * the full timeout, so a slow shutdown can take about twice it.
     */
    public void close(Duration timeout) throws IOException {
        Objects.requireNonNull(timeout, "timeout");
        if (!isClosing) {
            isClosing = true;
            CompletableFuture<Void> completion = new CompletableFuture<>();
            // Close must get in even when the queue is full, so it retries instead of failing the
            // way tryAppend does.
            putUninterruptibly(new CloseCommand(completion));
            await(completion, timeout);
        }

        // Repeat calls skip the enqueue and only wait for the worker to end, then report any
        // failure.
        try {
            worker.join(timeout.toMillis());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while closing journal writer", exception);
        }
        if (worker.isAlive()) {
            throw new IOException("Journal writer did not stop within " + timeout);
        }
        Throwable currentFailure = failure.get();
        if (currentFailure != null) {
            throw new IOException("Journal writer failed", currentFailure);
        }
    }

    private void run() {
        try {
            while (true) {
                // take blocks until a command arrives, so the worker idles without spinning.
                // Because of queue order, a flush completes only after every append queued before
                // it was handed to the journal.
                Command command = commands.take();
                if (command instanceof AppendCommand append) {
                    journal.append(append.record());
                } else if (command instanceof FlushCommand flush) {
                    journal.flush();
                    flush.completion().complete(null);
                } else if (command instanceof CloseCommand close) {
                    journal.close();
                    close.completion().complete(null);
                    // Returning ends the thread; the journal has been closed and is not touched
                    // again.
                    return;
                }
            }
        } catch (Throwable throwable) {
            failure.compareAndSet(null, throwable);
            failPending(throwable);
            try {
                journal.close();
            } catch (IOException closeFailure) {
                throwable.addSuppressed(closeFailure);
            }
        }
    }

    /**
     * Appends still queued are dropped silently, while flush and close futures fail with the
     * cause, so their waiters are released.
     */
    private void failPending(Throwable throwable) {
        Command command;
        while ((command = commands.poll()) != null) {
            if (command instanceof CompletionCommand completionCommand) {
                completionCommand.completion().completeExceptionally(throwable);
            }
        }
    }

    /**
     * Offers in 100 ms slices, so a dead worker or a recorded failure is noticed instead of
     * blocking forever. An interrupt does not stop the retry but is restored in finally.
     */
    private void putUninterruptibly(Command command) throws IOException {
        boolean wasInterrupted = false;
        try {
            while (worker.isAlive()) {
                try {
                    if (commands.offer(command, 100, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                } catch (InterruptedException exception) {
                    wasInterrupted = true;
                }
                if (failure.get() != null) {
                    throw new IOException("Journal writer failed", failure.get());
                }
            }
            // Reached once the worker has ended; the cause passed here may be null if no failure
            // was recorded.
            throw new IOException("Journal writer stopped before close was enqueued", failure.get());
        } finally {
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A timeout and a failed future both become IOException; the wrapped TimeoutException or
     * ExecutionException tells them apart.
     */
    private static void await(CompletableFuture<Void> completion, Duration timeout)
            throws IOException {
        try {
            completion.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while flushing journal", exception);
        } catch (Exception exception) {
            throw new IOException("Could not flush journal", exception);
        }
    }

    /**
     * Sealed so the instanceof chain in run covers every command kind.
     */
    private sealed interface Command permits AppendCommand, CompletionCommand {
    }

    /**
     * Commands carrying a future that failPending must complete exceptionally.
     */
    private sealed interface CompletionCommand extends Command permits FlushCommand, CloseCommand {
        CompletableFuture<Void> completion();
    }

    private record AppendCommand(JournalRecord record) implements Command {
    }

    private record FlushCommand(CompletableFuture<Void> completion) implements CompletionCommand {
    }

    private record CloseCommand(CompletableFuture<Void> completion) implements CompletionCommand {
    }
}

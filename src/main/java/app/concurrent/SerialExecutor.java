/*
 * Runs submitted commands one at a time, in submission order, on a delegate executor. Each command
 * is queued inside a wrapper, and after the command returns or throws, the wrapper hands the next
 * queued wrapper to the delegate.
 */
package app.concurrent;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor implements Executor {

    private final Executor delegate;

    private final ArrayDeque<Runnable> pending;

    /**
     * The wrapper last handed to the delegate, or null when the queue ran dry; guarded by lock.
     */
    private Runnable active;

    private final Object lock;

    public SerialExecutor(Executor executor) {
        this.delegate = executor;
        this.pending = new ArrayDeque<>();
        this.lock = new Object();
    }

    private static final void runAndScheduleNext(Runnable command, SerialExecutor owner) {
        try {
            command.run();
        } finally {
            owner.scheduleNext();
        }
    }

    public final void scheduleNext() {
        synchronized (lock) {
            Runnable next = pending.poll();
            active = next;
            if (next != null) {
                delegate.execute(next);
            }
        }
    }

    @Override
    public void execute(Runnable command) {
        synchronized (lock) {
            pending.offer(() -> runAndScheduleNext(command, this));
            // Only an idle executor starts the chain here; otherwise the running wrapper picks
            // this one up when it finishes.
            if (active == null) {
                scheduleNext();
            }
        }
    }
}

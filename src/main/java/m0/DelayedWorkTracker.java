package m0;

import java.util.HashMap;
import java.util.Map;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;
import androidx.work.impl.model.WorkSpec;

/**
 * Keeps track of delayed work and hands it to the scheduler once its delay has passed.
 */
public class DelayedWorkTracker {
    final GreedyScheduler scheduler;
    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    private final RunnableScheduler executor;
    private final Map<String, Runnable> pendingRunnables;

    public DelayedWorkTracker(GreedyScheduler scheduler, RunnableScheduler executor) {
        this.scheduler = scheduler;
        this.executor = executor;
        pendingRunnables = new HashMap<>();
    }

    /**
     * Schedules a {@link WorkSpec} to be executed in the future.
     *
     * @param workSpec the {@link WorkSpec} to schedule.
     */
    public void scheduleWork(final WorkSpec workSpec) {
        // A runnable already held for this id is taken out and passed to executor.cancel first, so the
        // map keeps at most one runnable per id.
        Runnable previous = pendingRunnables.remove(workSpec.id);
        if (previous != null) {
            executor.cancel(previous);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, "Scheduling work " + workSpec.id);
                scheduler.schedule(workSpec);
            }
        };

        pendingRunnables.put(workSpec.id, r);
        long now = System.currentTimeMillis();
        // The delay is workSpec.calculateNextRunTime() minus the current wall-clock time. A value 5000 ms ahead gives
        // 5000; a past value gives a negative delay.
        long delay = workSpec.calculateNextRunTime() - now;
        executor.scheduleWithDelay(delay, r);
    }

    /**
     * Cancels pending delayed work.
     *
     * @param workSpecId the id of the {@link WorkSpec} to cancel
     */
    public void cancelWork(String workSpecId) {
        // Unknown ids are ignored.
        Runnable r = pendingRunnables.remove(workSpecId);
        if (r != null) {
            executor.cancel(r);
        }
    }
}

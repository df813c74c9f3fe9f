package stats;

import android.content.Context;

import log.ScanLogger;

/**
 * Records the engine's start (event 8000, next to the scan events 8001 to 8003) in the scan log.
 */
public class StatsRecorder {
    private final Context context;

    public StatsRecorder(Context context) {
        this.context = context;
    }

    public void start() {
        // The value repeats the start time in ms as text, alongside the row's own time.
        ScanLogger.getInstance(context).logEvent(8000, String.valueOf(System.currentTimeMillis()));
    }
}

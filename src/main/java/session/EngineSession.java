/*
 * Holds a context and, on open, tells the shared PatternDatabase instance to reopen.
 */
package session;

import android.content.Context;

import av.scan.PatternDatabase;

/**
 * Opens the engine's pattern databases.
 */
public class EngineSession {
    private final Context context;

    public EngineSession(Context context) {
        this.context = context;
    }

    public void open() {
        PatternDatabase.getInstance(context).reopen();
    }
}

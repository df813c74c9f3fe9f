package session;

import android.content.Context;
import android.content.SharedPreferences;

import m1.ProtectionController;

/**
 * The web link's session. It is active from the start time a link gives until it is stopped or
 * reset; the state is kept in SharedPreferences so that it outlives the process and boot and
 * shutdown can reset it.
 */
public class WebCommandSession {

    private static WebCommandSession instance = null;
    private final SharedPreferences prefs;
    /**
     * The app holds no protocol for the session's command channel, so connect and
     * disconnect keep its state only.
     */
    private boolean connected = false;

    private WebCommandSession(Context context) {
        // Kept apart from ENGINE_SETTINGS, so reset clears only the session's own keys.
        prefs = context.getSharedPreferences("WEB_SESSION", Context.MODE_PRIVATE);
    }

    public static synchronized WebCommandSession getInstance(Context context) {
        if (instance == null) {
            instance = new WebCommandSession(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * False until a session has been created in this process.
     */
    public static boolean isActive() {
        return instance != null && instance.prefs.getBoolean("active", false);
    }

    public void startWithTime(long startTime) {
        // commit() writes before returning, so the start survives the process ending right after.
        prefs.edit().putBoolean("active", true).putLong("start_time", startTime).commit();
    }

    public void stop(Context context) {
        // The flag is cleared before protection shuts down, so isActive is already false during
        // the shutdown.
        prefs.edit().putBoolean("active", false).commit();
        disconnect();
        ProtectionController.shutdownProtection(context);
    }

    public void reset(Context context) {
        // Drops the start time too. Unlike stop, it leaves protection as it is.
        prefs.edit().clear().commit();
        disconnect();
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}

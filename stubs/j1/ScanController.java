/*
 * Stand-in for the report to the maker's service of who started the protection (the SDK
 * binding). The app holds no code, protocol or address for that report, so this keeps
 * the last values it was given and logs the calls.
 */
package j1;

import android.content.Context;
import android.util.Log;

public class ScanController {
    private static ScanController instance = null;
    private boolean started = false;
    private String sessionKey;
    private String userId;

    public static synchronized ScanController getInstance(Context context) {
        if (instance == null) {
            instance = new ScanController();
        }
        return instance;
    }

    public synchronized void init() {
        Log.d("ScanController", "init");
    }

    public synchronized void start(String sessionKey, String userId) {
        this.sessionKey = sessionKey;
        this.userId = userId;
        started = true;
        Log.d("ScanController", "start " + userId);
    }

    public synchronized void stop() {
        started = false;
        Log.d("ScanController", "stop " + userId);
    }
}

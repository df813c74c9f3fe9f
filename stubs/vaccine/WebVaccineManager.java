/*
 * Stand-in for the report to the maker's service of who started the protection (the web link).
 * The app holds no code, protocol or address for that report, so this keeps the last
 * values it was given and logs the calls.
 */
package vaccine;

import android.content.Context;
import android.util.Log;

public class WebVaccineManager {
    private static WebVaccineManager instance = null;
    private String serviceId;
    private String webId;

    public static synchronized WebVaccineManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebVaccineManager();
        }
        return instance;
    }

    public synchronized void register(String serviceId, String webId) {
        this.serviceId = serviceId;
        this.webId = webId;
        Log.d("WebVaccineManager", "register " + serviceId + " " + webId);
    }

    public synchronized void run() {
        Log.d("WebVaccineManager", "run " + serviceId + " " + webId);
    }
}

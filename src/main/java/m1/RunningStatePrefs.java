/*
 * Reads and writes the device boot time, a device-off flag and a package sequence number in the
 * RUNNING_LIST preferences file.
 */
package m1;

import android.content.Context;
import android.content.SharedPreferences;

public class RunningStatePrefs {
    /**
     * Cached once from the first context passed in. Each method calls getPrefs first, so this is
     * set before use.
     */
    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("RUNNING_LIST",
                    Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public static void setDeviceBootTime(Context context, long time) {
        getPrefs(context);
        // commit writes synchronously, so the value is stored when the call returns.
        prefs.edit().putLong("device_boot_time", time).commit();
    }

    public static void setDeviceOff(Context context, boolean off) {
        getPrefs(context);
        prefs.edit().putBoolean("device_off", off).commit();
    }

    public static boolean isDeviceOff(Context context) {
        getPrefs(context);
        return prefs.getBoolean("device_off", false);
    }

    public static void setPackageSeq(Context context, int seq) {
        getPrefs(context);
        prefs.edit().putInt("package_seq", seq).commit();
    }

}

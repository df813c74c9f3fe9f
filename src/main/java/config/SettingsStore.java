/*
 * Wraps one private SharedPreferences file, ENGINE_SETTINGS, with a typed getter or setter per
 * key. Every write goes through commit, so the value is on disk when the setter returns. A key
 * that was never written reads as that getter's own default.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's and the updater's settings, kept in SharedPreferences.
 */
public class SettingsStore {

    /**
     * Looked up on every call rather than cached; within a process the framework returns the same
     * SharedPreferences instance for the same name.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ENGINE_SETTINGS", Context.MODE_PRIVATE);
    }

    /**
     * Takes a Boolean and unboxes it, so a null value throws NullPointerException before anything
     * is written.
     */
    private static void putBoolean(Context context, String key, Boolean value) {
        // commit writes synchronously on the calling thread, and its success result is dropped.
        getPrefs(context).edit().putBoolean(key, value.booleanValue()).commit();
    }

    public static boolean isAlarmCleanupDone(Context context) {
        return getPrefs(context).getBoolean("alarm_cleanup_done", false);
    }

    public static void setAlarmCleanupDone(Context context) {
        putBoolean(context, "alarm_cleanup_done", Boolean.TRUE);
    }

    /**
     * A null enabled value throws in putBoolean instead of clearing the key.
     */
    public static void setInstallScanEnabled(Context context, Boolean enabled) {
        putBoolean(context, "install_scan", enabled);
    }

    public static boolean isInstallScanEnabled(Context context) {
        return getPrefs(context).getBoolean("install_scan", false);
    }

    public static void setRealtimeProtectionEnabled(Context context, Boolean enabled) {
        putBoolean(context, "realtime_protection", enabled);
    }

    public static boolean isRealtimeProtectionEnabled(Context context) {
        return getPrefs(context).getBoolean("realtime_protection", false);
    }

    public static void setNotificationEnabled(Context context, Boolean enabled) {
        putBoolean(context, "notification", enabled);
    }

    public static boolean isNotificationEnabled(Context context) {
        return getPrefs(context).getBoolean("notification", false);
    }

    public static void setProtectionEnabled(Context context, Boolean enabled) {
        putBoolean(context, "protection", enabled);
    }

    /**
     * 0 means no action; EventReceiver registers the alarm for 1 to 3.
     */
    public static int getInfectionAction(Context context) {
        return getPrefs(context).getInt("infection_action", 0);
    }

    public static boolean isScanOnBootEnabled(Context context) {
        return getPrefs(context).getBoolean("scan_on_boot", false);
    }

    public static void setLastBootTime(Context context, long time) {
        getPrefs(context).edit().putLong("last_boot_time", time).commit();
    }

    /**
     * Sets the updated flag, which clearUpdateInfo removes together with the version.
     */
    public static void markUpdated(Context context) {
        putBoolean(context, "updated", Boolean.TRUE);
    }

    public static void setVersion(Context context, int version) {
        getPrefs(context).edit().putInt("version", version).commit();
    }

    public static int getVersion(Context context) {
        // 0 until setVersion has stored a version, and again after clearUpdateInfo.
        return getPrefs(context).getInt("version", 0);
    }

    public static void setLastUpdateTime(Context context, long time) {
        getPrefs(context).edit().putLong("last_update_time", time).commit();
    }

    /**
     * -1 until an update time is stored; UpdateManager skips its 5-minute check for -1.
     */
    public static long getLastUpdateTime(Context context) {
        return getPrefs(context).getLong("last_update_time", -1L);
    }

    /**
     * Leaves last_update_time and update_status in place, so getLastUpdateTime keeps its value
     * after a clear.
     */
    public static void clearUpdateInfo(Context context) {
        getPrefs(context).edit().remove("updated").remove("version").commit();
    }

    public static void setUpdateStatus(Context context, int status) {
        getPrefs(context).edit().putInt("update_status", status).commit();
    }

    /**
     * On a fresh install, updates are allowed on any network and on Wi-Fi, but not on mobile data,
     * whose default below is false.
     */
    public static boolean canUpdateOnAnyNetwork(Context context) {
        return getPrefs(context).getBoolean("update_any_network", true);
    }

    public static boolean canUpdateOnWifi(Context context) {
        return getPrefs(context).getBoolean("update_wifi", true);
    }

    public static boolean canUpdateOnMobile(Context context) {
        return getPrefs(context).getBoolean("update_mobile", false);
    }
}

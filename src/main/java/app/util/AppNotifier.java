/*
 * Posts two fixed messages, scan finished and update started, through m1.ScanLogger's notification
 * call; each takes its text from a string resource and uses type 1.
 */
package app.util;

import android.content.Context;

import com.belnelor.noslink.R;

import m1.ScanLogger;

public class AppNotifier {
    public static void notifyScanFinished(Context context) {
        ScanLogger.showNotificationOfType(context, 1, context.getString(R.string.toast_scan_finish));
    }

    public static void notifyUpdateStarted(Context context) {
        ScanLogger.showNotificationOfType(context, 1, context.getString(R.string.notification_update_start));
    }
}

/*
 * Maps numeric notification states to an icon name, notification id and display mode, then posts
 * through ScanNotifier, or through LegacyNotifier below API 11. States 2, 3 and 4 all post under
 * id 4097, so posting one replaces another, and cancelling state 2 or 3 removes whichever is
 * shown. Several methods skip their work on API 26 and later.
 */
package m1;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belnelor.noslink.R;
import com.belnelor.noslink.intro.IntroImageActivity;
import com.belnelor.noslink.scan.ScanResultActivity;

import app.util.IntentUtils;

public class ScanLogger {
    public static void cancelNotification(Context context, int state) {
        boolean stateMatch = false;
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // States 2 and 3 cancel 4097 and stop. State 5 cancels 0x1004, the id used by the heads-up
        // notification. Any other state cancels nothing.
        switch (state) {
            case 3:
            case 2:
                nm.cancel(4097);
                stateMatch = true;
                break;
        }
        if (stateMatch) {
            return;
        }

        if (5 == state) {
            nm.cancel(0x1004);
        }
    }

    public static void cancelLegacyNotification(Context context) {
        // On API 26 and later this does nothing.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            return;
        }
        cancelNotification(context, 3);
    }

    public static void showMalwareNotification(Context context) {
        Intent intent = new Intent(context, ScanResultActivity.class);
        PendingIntent pending = IntentUtils.createActivityPendingIntent(context,
                0, intent, 0);
        showStyledNotification(context, 2,
                context.getString(R.string.notification_scan_malware), pending);
    }

    public static void showNotificationOfType(Context context, int type, String content) {
        Intent intent = new Intent();
        // The intent has no component or action, so the PendingIntent names no activity to open.
        PendingIntent pending = IntentUtils.createActivityPendingIntent(context,
                0, intent, 0);
        showStyledNotification(context, type, content, pending);
    }

    public static void showStyledNotification(Context context,
                                              int state, String content, PendingIntent pending) {
        String title = context.getString(R.string.app_name);
        String iconName = "";
        int iconResId;
        int notifId;
        // 1 keeps the notification shown, 0 removes it right after posting
        int mode = 1;
        // Example: state 1 uses icon tray_info_b, id 4099 and mode 0, so it is posted and removed
        // at once. States 2 and 3 keep the default mode 1 and stay shown. Any state outside 0 to 4
        // returns without posting.
        switch (state) {
            case 4:
                iconName = "icon";
                notifId = 4097;
                mode = 0;
                break;
            case 1:
                iconName = "tray_info_b";
                notifId = 4099;
                mode = 0;
                break;
            case 2:
                iconName = "tray_info_r";
                notifId = 4097;
                break;
            case 3:
                iconName = "icon";
                notifId = 4097;
                break;
            case 0:
                iconName = "tray_help_b";
                notifId = 4098;
                mode = 0;
                break;
            default:
                return;
        }

        // getIdentifier returns 0 when no drawable has this name.
        iconResId = context.getResources().getIdentifier(iconName,
                "drawable", context.getPackageName());
        postNotification(context, notifId, title, content, iconResId, pending,
                mode);
    }

    @SuppressLint("NewApi")
    public static void postNotification(Context context,
                                        int notifyResId, String title, String content, int iconResId, PendingIntent pending,
                                        int mode) {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            LegacyNotifier.postLegacyNotification(context, notifyResId, title,
                    content, iconResId, pending, mode);
            return;
        }

        ScanNotifier.showNotification(context, notifyResId, title,
                content, iconResId, pending, mode);
    }

    public static void showRunServiceNotification(Context context) {
        // On API 26 and later the state 2 notification is cancelled instead of showing the
        // run-service notice.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            cancelNotification(context, 2);
            return;
        }

        Intent intent = new Intent(context, IntroImageActivity.class);
        PendingIntent pending = IntentUtils.createActivityPendingIntent(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        showStyledNotification(context, 3,
                context.getString(R.string.notification_run_service), pending);
    }
}

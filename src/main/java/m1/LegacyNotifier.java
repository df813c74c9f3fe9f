/*
 * Posts a notification through LegacyNotificationBuilder with flags chosen by mode, and for mode 0
 * cancels it right after posting.
 */
package m1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import config.LegacyNotificationBuilder;

public class LegacyNotifier {
    public static void postLegacyNotification(Context context,
                                int notifyResId, String title, String contentText, int iconResId, PendingIntent pending,
                                int mode) {
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Mode 0 gives ongoing plus auto-cancel, and mode 1 gives ongoing and not clearable. Any
        // other mode posts with no flags and is not cancelled.
        int flag = 0;
        if (0 == mode) {
            flag = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        } else if (1 == mode) {
            flag = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        LegacyNotificationBuilder.postNotification(context, notifyResId, iconResId, contentText,
                title, contentText, pending, flag);
        if (0 == mode) {
            // 단시간 표시 후 삭제
            nm.cancel(notifyResId);
        }
    }
}

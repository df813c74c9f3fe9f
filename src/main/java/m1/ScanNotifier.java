/*
 * Builds and posts status bar notifications with the platform builders. showHeadUpNotification
 * creates a high-importance channel and posts a fixed malware alert under id 0x1004 that opens the
 * scan result screen. showNotification posts caller-supplied text and icon on a low-importance
 * channel from API 26 on, or without a channel below it. Mode 1 makes a notification ongoing, and
 * mode 0 makes it auto-cancel and removes it right after posting.
 */
package m1;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.belnelor.noslink.R;
import com.belnelor.noslink.scan.ScanResultActivity;

import app.util.IntentUtils;

import androidx.core.app.NotificationCompat;

public class ScanNotifier {
    public static void showHeadUpNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // NotificationChannel and createNotificationChannel exist only from API 26, and this
        // method has no version check, so callers must run on API 26 or later.
        NotificationChannel channel = new NotificationChannel("nos_link_head_up_noti",
                "noslink",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("noslink");
        channel.setShowBadge(false);
        channel.setLightColor(Color.parseColor("#d67424"));
        nm.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "nos_link_head_up_noti");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setColor(Color.parseColor("#d67424"));
        builder.setSmallIcon(context.getResources().getIdentifier("tray_info_r",
                "drawable", context.getPackageName()));
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(context.getResources().getString(R.string.notification_scan_malware));

        Intent intent = new Intent(context, ScanResultActivity.class);
        PendingIntent pending = IntentUtils.createActivityPendingIntent(context, 0, intent, 0);
        builder.setContentIntent(pending);

        builder.setTicker("noslink");
        Notification notification = builder.build();
        // Uses the same id that ScanLogger.cancelNotification clears for state 5, and reposting
        // under it replaces the earlier alert.
        nm.notify(0x1004, notification);
    }

    @SuppressLint("NewApi")
    public static void showNotification(Context context,
                                        int notificationId,
                                        String title, String content, int iconResId, PendingIntent pending,
                                        int mode) {
        NotificationManager nm;
        android.app.Notification noti;
        if (android.os.Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // The channel id is fixed. Recreating an existing channel updates its name and
            // description, so they follow the latest title and content.
            NotificationChannel channel = new NotificationChannel("ch_noslink",
                    title, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(content);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, "ch_noslink");
            if (android.os.Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                builder.setColor(Color.parseColor("#d67424"));
            }
            // A mode other than 0 or 1 sets neither ongoing nor auto-cancel.
            if (1 == mode) {
                builder.setOngoing(true);
            } else if (0 == mode) {
                builder.setAutoCancel(true);
            }
            builder.setSmallIcon(iconResId);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(content);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(pending);
            noti = builder.build();
            nm.notify(notificationId, noti);
        } else {
            nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Below API 26 no channel is used, and the builder is made with the context-only
            // constructor.
            Notification.Builder builder = new Notification.Builder(context);
            if (android.os.Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                builder.setColor(Color.parseColor("#d67424"));
            }
            if (1 == mode) {
                builder.setOngoing(true);
            } else if (0 == mode) {
                builder.setAutoCancel(true);
            }
            builder.setSmallIcon(iconResId);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(content);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(pending);
            noti = builder.build();
            nm.notify(notificationId, noti);
        }

        if (0 == mode) {
            // 단시간 표시 후 삭제
            nm.cancel(notificationId);
        }
    }
}

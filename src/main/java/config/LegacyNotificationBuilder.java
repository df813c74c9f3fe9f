/*
 * Builds a notification with icon, ticker, title, text and tap intent, ORs the caller's raw flag
 * mask into it, and posts it under the given id.
 */
package config;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * The flag-based notification of the platforms before HONEYCOMB.
 */
public class LegacyNotificationBuilder {
    @SuppressWarnings("deprecation")
    public static void postNotification(Context context, int id, int iconResId, String ticker,
                                        String title, String text, PendingIntent pending, int flags) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(iconResId)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .build();
        // The flags are ORed in after build(), so the caller's bits are added to whatever the
        // builder set, not put in their place.
        notification.flags |= flags;
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification.
        nm.notify(id, notification);
    }
}

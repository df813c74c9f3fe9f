/*
 * Shows the start notice either as a short-lived high-importance notification or as a full-screen
 * toast built from the intro layout. The activity itself sets no content: it shows the toast,
 * shuts protection down and finishes at once.
 */
package com.belnelor.noslink.intro;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.belnelor.noslink.R;

import androidx.core.app.NotificationCompat;

import m1.ProtectionController;

public class IntroImageActivity extends Activity {

    /**
     * The channel and the builder use this same id; on API 26 and up a notification is only posted
     * to a channel that exists under its id.
     */
    private static String channelId = "belnelor.mobile.noslink";

    public static void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(channelId,
                "noslink",
                NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription("noslink");
        channel.setShowBadge(false);
        channel.setLightColor(Color.parseColor("#d67424"));

        // Creating the channel on each call does no harm: an existing channel with this id is kept
        // and only its name and description are updated.
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setColor(Color.parseColor("#d67424"));
        // The small icon is found at run time by the drawable name "icon", not through R.
        builder.setSmallIcon(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()));
        builder.setContentTitle(context.getResources().getString(R.string.start_noslink_notification_title));
        builder.setContentText(context.getResources().getString(R.string.start_noslink_notification_content));
        // The notification removes itself 3.5 seconds after it is posted.
        builder.setTimeoutAfter(3500L);
        builder.setTicker("noslink");
        builder.setAutoCancel(true);

        // A fixed id, so a new notice replaces one still shown instead of adding another.
        notificationManager.notify(291, builder.build());
    }

    public static void showToast(Context context) {
        Toast toast = new Toast(context.getApplicationContext());
        // FILL gravity stretches the toast over the screen, so the inflated layout covers it.
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(View.inflate(context, R.layout.introimage, null));
        toast.show();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before any content is set; none is set here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		showToast(getApplicationContext());
		ProtectionController.shutdownProtection(getApplicationContext());
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

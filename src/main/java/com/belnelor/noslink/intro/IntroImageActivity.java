package com.belnelor.noslink.intro;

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

import b.BaseActivity;

import m.NotificationCompat;

import m1.ProtectionState;

public class IntroImageActivity extends BaseActivity {

    private static String channelId = "belnelor.mobile.noslink";

    public static void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(channelId,
                "noslink",
                NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription("noslink");
        channel.setShowBadge(false);
        channel.setLightColor(Color.parseColor("#d67424"));

        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.j(1);
        builder.e(Color.parseColor("#d67424"));
        builder.k(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()));
        builder.h(context.getResources().getString(R.string.start_noslink_notification_title));
        builder.g(context.getResources().getString(R.string.start_noslink_notification_content));
        builder.m(3500L);
        builder.l("noslink");
        builder.d(true);

        notificationManager.notify(291, builder.a());
    }

    public static void showToast(Context context) {
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(View.inflate(context, R.layout.introimage, null));
        toast.show();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		showToast(getApplicationContext());
		ProtectionState.stop(getApplicationContext());
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

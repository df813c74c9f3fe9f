/*
 * Cancels broadcast alarms aimed at EventReceiver under request codes 2304 and 2305. A persisted
 * flag in SettingsStore skips this once it has been done, and a static flag makes every later call
 * in the same process return at once.
 */
package com.belnelor.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import config.SettingsStore;
import app.receiver.EventReceiver;
import app.util.IntentUtils;

public class AlarmScheduler {
	private static boolean initialized = false;
	private static Context appContext = null;

	public static synchronized void cancelAlarms(Context context) {
		// Every call after the first in a process returns here, even one passing a different
		// context.
		if(initialized) return;

		Intent intent;
		AlarmManager alarmmanager;
		PendingIntent pendingintent;

		appContext = context.getApplicationContext();

		if (!SettingsStore.isAlarmCleanupDone(context)) {
			intent = new Intent(appContext, EventReceiver.class);
			// FLAG_NO_CREATE serves as an existence check: only when an intent comes back is it
			// fetched again, removed from the AlarmManager and then cancelled itself.
			pendingintent = IntentUtils.createBroadcastPendingIntent(context, 2304, intent, PendingIntent.FLAG_NO_CREATE);
			if (null!=pendingintent) {
				alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				pendingintent = IntentUtils.createBroadcastPendingIntent(context, 2304, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmmanager.cancel(pendingintent);
				pendingintent.cancel();
			}

			intent = new Intent(appContext, EventReceiver.class);
			pendingintent = IntentUtils.createBroadcastPendingIntent(context, 2305, intent, PendingIntent.FLAG_NO_CREATE);
			if (null!=pendingintent) {
				alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				pendingintent = IntentUtils.createBroadcastPendingIntent(context, 2305, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmmanager.cancel(pendingintent);
				pendingintent.cancel();}

			// Set after both codes are handled, so later launches skip the lookups entirely.
			SettingsStore.setAlarmCleanupDone(context);
		}

		initialized = true;
	}
}

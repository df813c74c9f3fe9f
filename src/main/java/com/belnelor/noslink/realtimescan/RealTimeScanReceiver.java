/*
 * Turns scan broadcasts into notifications: a malware alert, a scanning notice of type 0, or a
 * completion notice of type 1 whose text begins with the app name from the extras. Broadcasts with
 * any other action are ignored.
 */
package com.belnelor.noslink.realtimescan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnelor.noslink.R;

import m1.ScanLogger;

public class RealTimeScanReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		if ("com.belnelor.NEW_APP_IS_MALWARE".equals(action)) {
			ScanLogger.showMalwareNotification(context.getApplicationContext());

		} else if ("com.belnelor.CHECKING_NEW_APP".equals(action)) {
			ScanLogger.showNotificationOfType(context
					, 0
					, context.getString(R.string.notification_new_app_scan));

		} else if ("com.belnelor.CHECK_APP_SUCCESS".equals(action)) {
			Bundle extras = intent.getExtras();
			// The appName extra comes first, e.g. "Foo" followed by the localized completion text.
			String title = extras.getString("appName")
							+ context.getString(R.string.notification_scan_complete);
			ScanLogger.showNotificationOfType(context, 1, title);
		}
	}
}

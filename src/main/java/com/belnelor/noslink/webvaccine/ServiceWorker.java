/*
 * Runs as a WorkManager job that starts the foreground guard, unless Android reports the app as
 * background-restricted.
 */
package com.belnelor.noslink.webvaccine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import m1.ProtectionController;

/**
 * Background job that starts the link service through ProtectionController.
 */
public class ServiceWorker extends Worker{

	private final Context appContext;

	public ServiceWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		this.appContext = context;
	}

	@Override
	public Result doWork() {
		Log.d("ServiceWorker", "StartServiceWorker DoWork");
		ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// isBackgroundRestricted exists only from API 28 (P), so older versions skip the check and
		// always start the guard.
		if( Build.VERSION_CODES.P <= Build.VERSION.SDK_INT ) {
			if( am.isBackgroundRestricted() == false ) {
				Log.d("ServiceWorker", "StartServiceWorker is Background Restricte");
				ProtectionController.startForegroundGuard( appContext, true);
			}
			// Success is returned even when the guard was not started, so WorkManager does not
			// retry this run.
			return Result.success();
		}
		
		ProtectionController.startForegroundGuard( appContext, true);
		Log.d("ServiceWorker", "StartServiceWorker Call NOSLink Service Anyway");
		return Result.success();
	}
	
	
}

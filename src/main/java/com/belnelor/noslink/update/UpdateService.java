/*
 * Checks for an update and then hands off to a scan. onCreate shows the run-service notification,
 * asks the UpdateManager singleton to check with an UpdateListener, and reports that the update
 * started. When the listener receives a result, it starts ScanService and stops this service.
 */
package com.belnelor.noslink.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnelor.noslink.scan.ScanService;

import app.update.UpdateCallback;
import app.update.UpdateManager;
import app.util.AppNotifier;
import m1.ScanLogger;

public class UpdateService extends Service {
	
	private UpdateManager updater = null;
	private UpdateListener listener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		ScanLogger.showRunServiceNotification(getApplicationContext());
		
		this.updater = UpdateManager.getInstance(this.getApplicationContext());
		this.listener = new UpdateListener();
		this.updater.checkForUpdate(this.listener);
		
		AppNotifier.notifyUpdateStarted(this.getApplicationContext());
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSelf();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed.
		return START_NOT_STICKY;
	}		
	
    private class UpdateListener implements UpdateCallback {		
		@Override
		public void onStart() 
		{

		}

		@Override
		public void onProgress(int progressValue, String msg) 
		{
		}

		@Override
		public void onResult(boolean succeeded, UpdateManager.UpdateResult result) 
		{
			// The scan starts whatever succeeded says, so a failed update still leads to a scan.
			Intent scanIntent = new Intent(getApplicationContext(), ScanService.class);
			startService(scanIntent);
			stopSelf();
		}

		@Override
		public void onMessage(boolean succeeded, String message) 
		{
		}
    }		
}

/*
 * Started service that, unless shutdownProtection reports true, opens ScanResultActivity when the
 * scan log holds at least one record. It stops itself after one command on every path, and
 * START_NOT_STICKY keeps it from being restarted after its process is killed.
 */
package com.belnelor.noslink.scan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import log.LogRecord;
import log.ScanLogger;

import java.util.List;

import m1.ProtectionController;

public class ScanResultListService extends Service {

	private void showScanResultsIfAny() {
		
		ScanLogger repository = ScanLogger.getInstance(this);
		
		List<LogRecord> records = repository.getAll();
		
		if (null != records && !records.isEmpty()) {
			if (records.size() > 0) {
				Intent listIntent = new Intent(this, ScanResultActivity.class);
				// NEW_TASK is required to start an activity from a service; CLEAR_TOP removes
				// activities above an existing instance in that task.
				listIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(listIntent);
			}
		}
		stopSelf();
	}
	
	/**
	 * Static handle to the running service, null when none is alive.
	 */
	public static Service instance = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (ProtectionController.shutdownProtection(getApplicationContext())) {
			stopSelf();
		} else {
			showScanResultsIfAny();
		}
		return START_NOT_STICKY;
	}
}

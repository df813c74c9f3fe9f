/*
 * Runs one scan of installed apps as soon as the service is created, then reports the outcome.
 * onCreate sets up the result list, initializes the engine and its callback, and restarts the
 * engine with that callback. The inner callback collects detections from progress events into
 * scanResults. When the scan finishes, it picks notifications by whether anything was found, shows
 * a toast and stops the service; onDestroy then cancels the engine task.
 */
package com.belnelor.noslink.scan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.belnelor.engine.ScanEngine;
import com.belnelor.engine.ScanEngineListener;
import com.belnelor.engine.ScanEvent;
import com.belnelor.noslink.R;

import f1.MalwareEntry;

import java.util.ArrayList;

import app.util.AppNotifier;
import m1.ScanLogger;

public class ScanService extends Service
{
	private Context appContext = null;
	private ScanEngine engine = null;
	private ScanCallback scanCallback = null;
	private ArrayList<MalwareEntry> scanResults = null;
	
	/**
	 * ScanEngine.init must run before getInstance. Any exception is swallowed, which leaves engine
	 * and scanCallback null.
	 */
	private void initEngine()
	{
		try  
		{
			ScanEngine.init(appContext);
			this.engine = ScanEngine.getInstance();

            scanCallback = new ScanCallback();
		} 
		catch (Exception exception) 
		{

		}  
	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
		
		this.appContext = getApplicationContext();
		scanResults = new ArrayList<MalwareEntry>();
		
		this.initEngine();

		ScanEngine.setDefaultOption(this, true);
        this.engine.restart(this.scanCallback, ScanEngine.SCAN_TYPE_INSTALLED, null, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both fields may still be null if initEngine failed, so the task is cancelled only when
		// both exist.
		if(scanCallback != null)
			if(engine != null)
				this.engine.cancelTask(this.scanCallback);
			}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}	
	
	private class ScanCallback implements ScanEngineListener
	{
		@Override
		public void onScanStarted() {
		}
		
		@Override
		public void onScanFinished() {
			
			ScanLogger.cancelLegacyNotification(getApplicationContext());
			
			// Any recorded detection starts the result list service and shows the malware
			// notification. Zero detections show the run-service notification instead.
			if(scanResults.size() > 0) {
				Intent resultListIntent = new Intent(appContext, ScanResultListService.class);			
				startService(resultListIntent);
				ScanLogger.showMalwareNotification(getApplicationContext());
			} else {
				ScanLogger.showRunServiceNotification(getApplicationContext());
			}
			Toast.makeText(appContext, getString(R.string.toast_scan_finish), Toast.LENGTH_SHORT).show();
			AppNotifier.notifyScanFinished(appContext);
			stopSelf();
		}

		@Override
		public void onScanCancelled() {
			
		}
		
		@Override
		public void onScanProgress(int progress, ScanEvent event) {
			// 8192: detection event
			if(event.kind == 8192) {
				// Only the first entry of each detection event is recorded; any further entries
				// are ignored.
				String filePath = event.entries.get(0).target;
				String threatName = event.entries.get(0).diagnosis;
				int level = event.entries.get(0).type;
				
				MalwareEntry result = new MalwareEntry(threatName, filePath, level);
				scanResults.add(result);	

			}
		}		
	}			
}

/*
 * Handles a link that opens this activity with query parameters: m is the command, l the service
 * id, p the web id, s a start time and splash a y flag. A start command starts the guard and a
 * session, then posts messages whose handlers register with WebVaccineManager and run it on worker
 * threads. A stop command stops the session. On API 33 and above the activity may ask for
 * notification permission and stay open until onRequestPermissionsResult finishes it.
 */
package com.belnelor.noslink.webvaccine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belnelor.noslink.NOSForegroundService;
import com.belnelor.noslink.R;

import vaccine.WebVaccineManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import m1.PermissionChecker;
import m1.ProtectionController;
import session.WebCommandSession;

public class WebControlActivity extends Activity
{
	private final String commandKey = "m";
	private final String serviceKey = "l";
	private final String webKey = "p";
	private final String startTimeKey = "s";
	private final String splashKey = "splash";
	private final String svcStartValue = "svcstart";
	private final String svcsStartValue = "svcsstart";
	private final String svcStopValue = "svcstop";
	
	private String serviceId;
	private String webId;
	private WebCommandSession session;
	/**
	 * The handler holds the activity only through a WeakReference, so queued messages do not keep
	 * it alive.
	 */
	private WebControlHandler handler = new WebControlHandler(this);
	
	
	static class WebControlHandler extends Handler
	{
		WeakReference<WebControlActivity> activityRef;
		WebControlHandler(WebControlActivity activity) 
		{
			activityRef = new WeakReference<WebControlActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			WebControlActivity activity = activityRef.get();
			// Code 151 registers and code 152 runs WebVaccineManager; other codes are ignored.
			switch (msg.what) 
			{
				case 151:
				{
					activity.startWebRequest();
				}
				break;
				
				case 152:
				{
					activity.runWebTask();
				}
				break;
			}
		}
	}
		
	private void startWebRequest()
	{
		new Thread(new Runnable(){
			@Override
			public void run() {
				// serviceId and webId are read when the thread runs, as set by handleIntent. For
				// example, p=42 registers as "WEB42".
				WebVaccineManager.getInstance(getApplicationContext()).register(serviceId, "WEB" + webId);
			}}).start();
	}
	
	private void runWebTask()
	{
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				WebVaccineManager.getInstance(getApplicationContext()).run();

			}}).start();
	}
	
    public static void showIntroToast(Context context)
    {
    	final Context appContext = context.getApplicationContext();
        Toast introToast = new Toast(appContext);
        // Gravity.FILL with zero offsets stretches the inflated intro image over the screen.
        introToast.setGravity(Gravity.FILL, 0, 0);
        introToast.setDuration(Toast.LENGTH_SHORT);
        View introView = View.inflate(context, R.layout.introimage, null);
        introToast.setView(introView);
        introToast.show();
    }
	
	private void handleIntent()
	{
		session = WebCommandSession.getInstance( getApplicationContext() );
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if(uri == null )
			return;
		

		String command = uri.getQueryParameter(commandKey);
		serviceId = uri.getQueryParameter(serviceKey);
		webId = uri.getQueryParameter(webKey);
		String startTime = uri.getQueryParameter(startTimeKey);
		// All of m, l and p are required; if any is missing or empty, the activity finishes
		// without acting.
		if (TextUtils.isEmpty(command) || TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(webId)) 
		{
			finish();
			return;
		}
		
		if (command.equalsIgnoreCase(svcStartValue) || command.equalsIgnoreCase(svcsStartValue))
		{
			if( ProtectionController.startGuard( getApplicationContext(), true ) ) {
				
				// The run task is queued only when startGuard returns true.
				handler.sendMessageAtFrontOfQueue( Message.obtain( handler, 152 ) );
			}

			
			// The s parameter must hold a parseable long; if it is missing or malformed, no session
			// starts and the rest of the start goes ahead.
			try {
				session.startWithTime(Long.parseLong( startTime ));
			} catch (NumberFormatException e) {
			}
			// Both messages go to the front of the queue, so 151, posted last, is handled before
			// 152: registration precedes the run.
			handler.sendMessageAtFrontOfQueue( Message.obtain( handler, 151 ) );
		}
		else if (command.equalsIgnoreCase(svcStopValue))
		{
			// Commands other than svcstart, svcsstart and svcstop are ignored.
			session.stop(getApplicationContext());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent(); 
		Uri intentUri = intent.getData();
		// Without data there is no splash or command; handleIntent then stops at its own null check.
		String splash = intentUri == null ? null : intentUri.getQueryParameter(splashKey);
		String command = intentUri == null ? null : intentUri.getQueryParameter(commandKey);
		if( TextUtils.isEmpty( splash ) == false && splash.equalsIgnoreCase( "y" )) {
			if( NOSForegroundService.isRunning() == false ) {
				// The intro toast shows only when the foreground service is not running and the
				// command is present and not svcstop.
				if( TextUtils.isEmpty( command ) == false && command.equalsIgnoreCase( svcStopValue ) == false )
					WebControlActivity.showIntroToast( getApplicationContext() );
			}
			if( Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT ) {
				if( PermissionChecker.hasNotificationPermission( this ) == false ) {
					handleIntent();

					// handleIntent has already run at this point. The permission request follows
					// 1500 ms later on the timer's thread, and the activity stays open for the
					// result.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							ActivityCompat.requestPermissions(
									WebControlActivity.this,
									new String[]{Manifest.permission.POST_NOTIFICATIONS},
									0);
							// The one task has run: the timer's thread ends.
							timer.cancel();

						}
					}, 1500);

					return;
				}
				else {

					// When permission is granted and the service is running, this promotes its
					// notification, handles the link and finishes without reaching the general
					// path below.
					if( NOSForegroundService.isRunning()) {
						NOSForegroundService.startForegroundNotification();
						handleIntent();
						finish();
						return;
					}

				}
			}

		}
		
		// Reached by links without splash=y, and by splash links that did not return above: below
		// API 33, or permission granted while the service is not running.
		if( Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT ) {
			if( PermissionChecker.hasNotificationPermission( this ) == false ) {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.POST_NOTIFICATIONS} ,
						0 );

				// The activity is not finished here; onRequestPermissionsResult closes it after
				// the user answers request code 0.
				handleIntent();
				return;

			}
			else {
				if( NOSForegroundService.isRunning()) {
					NOSForegroundService.startForegroundNotification();

				}
			}
		}

		handleIntent();

		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch( requestCode ) {
			case 0:
			{
				// The current permission state is checked rather than grantResults. Denied shows a
				// toast; granted promotes the notification when the service runs; the activity
				// finishes either way.
				if( ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED )   {
					Toast.makeText( this,
							R.string.request_permission_toast,
							Toast.LENGTH_SHORT).show();

				}
				else {
					if( NOSForegroundService.isRunning()) {
						NOSForegroundService.startForegroundNotification();
					}
				}
				finish();
			}
			break;

		}
	}


}

/*
 * Exposes a bound interface through which clients query protection state and permission, and start
 * or stop protection for a user id and session key. Binder calls store the ids, then post a stop
 * message, an optional notice and a start message to a handler on the main thread. The handler
 * passes stop and start to the scan controller through a serial executor, so each start request is
 * preceded by a stop. The static remoteBinding is non-null only between onBind and onUnbind, and
 * both onUnbind and onDestroy shut protection down.
 */
package com.belnelor.noslink.binding;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belnelor.noslink.NOSForegroundService;
import com.belnelor.noslink.RequestPermissionActivity;
import com.belnelor.noslink.intro.IntroImageActivity;
import com.belnelor.nosmobilelink.binding.NOSMobileBinding;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import app.concurrent.SerialExecutor;

import j1.ScanController;
import m1.PermissionChecker;
import m1.ProtectionController;
import m1.ScanLogger;

public class BindingService extends Service {
	
	/**
	 * Bit set stored by sdkServiceStartAdv and read by sendStartMessages; plain sdkServiceStart
	 * leaves it as it was.
	 */
	private int flags;
    /**
     * Holds the local stub from onBind and is cleared in onUnbind; isUnbound reports whether it is
     * null.
     */
    public static NOSMobileBinding remoteBinding;
	/**
	 * Written on binder threads and read later on the executor thread, so a start task uses the
	 * values present when it runs, not when it was posted.
	 */
	public String userId;
	public String sessionKey;
    
    /**
     * Created while the service is constructed on the main thread, so its messages are handled
     * there, whichever binder thread posts them.
     */
    private final ServiceHandler handler = new ServiceHandler(this);
    // Stop and start reach the controller one after the other, in the order the handler runs them.
    private final Executor backgroundWork = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    
    public static boolean isUnbound() {
    	if (remoteBinding == null) {
    		return true;
    	}
    	return false;
	}

    private void startBackgroundSync() {
    	backgroundWork.execute(new Runnable() {
			@Override
			public void run() {
				ScanController scanController = ScanController.getInstance(getApplicationContext());
				// Reads sessionKey and userId only now, after any later binder call may have
				// replaced them.
				scanController.start(sessionKey, userId);
			}
		});
	}
	
	private void stopBackgroundWork() {
		backgroundWork.execute(new Runnable() {
			@Override
			public void run() {
				ScanController scanController = ScanController.getInstance(getApplicationContext());
				scanController.stop();
			}
		});
	}
    
    private void launchPermissionRequest(Context context) {
    	Intent i = new Intent(context, RequestPermissionActivity.class);
    	// NEW_TASK is needed because the context passed in is the application context, not an
    	// activity.
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
    }
    
    // flag bit 1 suppresses the start notice, bit 2 starts logging when protection is not enabled
    private void sendStartMessages() {
    	// The stop message goes ahead of anything still queued and the start message to the back,
    	// so one call yields stop, then the notice if any, then start.
    	handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 152));
		if (ProtectionController.startGuard(getApplicationContext(), false)) {
			if (1 != (this.flags & 1)) {
				// Notification 표시
				handler.sendEmptyMessage(0);
			}
		} else {
			// Example: flags 2 with a failed guard start shows the run-service notification and
			// posts message 0; flags 3 shows only that notification; flags 0 posts neither.
			if (2 == (this.flags & 2)) {
				ScanLogger.showRunServiceNotification(getApplicationContext());
				if (1 != (this.flags & 1)) {
					// Notification 표시
					handler.sendEmptyMessage(0);
				}
			}
		}
		handler.sendMessage(Message.obtain(handler, 151));
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		// For a local stub asInterface returns that same stub, so remoteBinding is the object
		// handed to clients.
		remoteBinding = NOSMobileBinding.Stub.asInterface(serviceStub);
		return serviceStub;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		ProtectionController.shutdownProtection(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Runs once every client has unbound, so protection ends with the last client.
		ProtectionController.shutdownProtection(getApplicationContext());
		remoteBinding = null;
		return super.onUnbind(intent);
	}

	private final NOSMobileBinding.Stub serviceStub = new NOSMobileBinding.Stub() {
		
		@Override
		public boolean sdkServiceState(String userId, String sessionKey) {
			// Answers from the foreground service's state; both ids are ignored.
			return NOSForegroundService.isRunning();
		}
		
		@Override
		public boolean sdkServiceCheckPermission(String userId, String sessionKey) {
			// Notifications need a runtime grant from API 33; below that the method answers false.
			if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
				return PermissionChecker.hasNotificationPermission(getApplicationContext());
			}
			return false;
		}
		
		@Override
		public void sdkServiceStart(String userId, String sessionKey) {
			// The ids are stored before any message is posted because the start task reads them
			// when it runs.
			BindingService.this.userId = userId;
			BindingService.this.sessionKey = sessionKey;
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 152));
			// The flags are not consulted here: the notice is posted whenever the guard starts.
			if (ProtectionController.startGuard(getApplicationContext(), false)) {
				handler.sendEmptyMessage(0);
			}
			handler.sendMessage(Message.obtain(handler, 151));
		}

		@Override
		public void sdkServiceStop(String userId, String sessionKey) {
			// Only the session key changes; the user id and the background work stay as they are.
			BindingService.this.sessionKey = sessionKey;
			if (!ProtectionController.isUnbound()) {
				ProtectionController.shutdownProtection(getApplicationContext());
			}
		}
		
		@Override
		public long sdkServiceStartAdv(String userId, String sessionKey, int flag) {
			BindingService.this.userId = userId;
			BindingService.this.sessionKey = sessionKey;
			BindingService.this.flags = flag;
			if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
				// The permission screen is only launched; start messages are sent right away
				// without waiting for the user's answer.
				if (!PermissionChecker.hasNotificationPermission(getApplicationContext())) {
					launchPermissionRequest(getApplicationContext());
				}
			}
			sendStartMessages();
			return 1275206467L;
		}};
	
	// 151 starts background work, 152 stops it, 0 shows the start notice
	static class ServiceHandler extends Handler {
		
		/**
		 * A weak reference keeps queued messages from holding on to a destroyed service.
		 */
		WeakReference<BindingService> serviceRef;
		
		ServiceHandler(BindingService service) {
			this.serviceRef = new WeakReference<BindingService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BindingService service = serviceRef.get();
			switch (msg.what) {
			case 151:
				service.startBackgroundSync();
				break;
			case 152:
				service.stopBackgroundWork();
				break;
			case 0:
				// From API 30 the notice is a notification; below that it is the full-screen
				// toast.
				if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
					IntroImageActivity.showNotification(service.getApplicationContext());
				} else {
					IntroImageActivity.showToast(service.getApplicationContext());
				}
			default:
				break;
			}
		}
	}
}

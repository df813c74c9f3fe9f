/*
 * Runs an update check while holding the device awake, only on a network type the settings allow.
 * onStartCommand asks canStart, which may take a wifi lock, then takes a partial wake lock and
 * starts UpdateManager with StateListener; if not allowed, it requests a battery optimization
 * exemption on API 23 and later and stops. When the update reports its result the listener stops
 * the service, and onDestroy releases whichever locks are held.
 */
package scanservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import app.update.UpdateCallback;
import app.update.UpdateManager;

import config.SettingsStore;

import common.NetworkState;
import common.PowerUtils;

public class WakeService extends Service
{
    /**
     * Both locks are null whenever not held; the acquire methods create one only when null, so
     * repeated start commands do not take them twice.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    private UpdateManager updateManager;
    private StateListener stateListener;

    // Checks the current connection type against the allowed settings; types 2 and 3 also hold a wifi lock
    private boolean canStart()
    {
        boolean result = false;
        // Connection types other than 1, 2 and 3 return false, so the service stops.
        switch(NetworkState.getConnectionType(this))
        {
            case 1:
                if(SettingsStore.canUpdateOnAnyNetwork(this))
                {
                    result = true;
                }
                break;

            case 2:
                if(SettingsStore.canUpdateOnWifi(this))
                {
                    // The lock is taken here, before the wake lock, and is held until onDestroy,
                    // which follows the end of the update.
                    acquireWifiLock();
                    result = true;
                }
                break;


            case 3:
                if(SettingsStore.canUpdateOnMobile(this))
                {
                    acquireWifiLock();
                    result = true;
                }
                break;

            default:
                break;
        }
        return result;
    }

    private void acquireWakeLock()
    {
        if(wakeLock == null)
        {
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off; it has no
            // timeout and lasts until onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
            wakeLock.acquire();
        }
    }

    private void acquireWifiLock()
    {
        if(wifiLock == null)
        {
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("wifilock");
            // With reference counting, the single acquire here is matched by the single release in
            // onDestroy.
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }
    }

    private void startMonitoring()
    {
        // 업데이트 모니터링 시작
        stateListener = new StateListener();

        updateManager = UpdateManager.getInstance(this);
        updateManager.checkForUpdate(stateListener);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(wifiLock != null)
        {
            wifiLock.release();
            // Clearing the field lets a later acquire create a fresh lock.
            wifiLock = null;
        }

        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(canStart())
        {
            acquireWakeLock();
            startMonitoring();
        }
        else
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                PowerUtils.requestBatteryOptimizationExemption(getApplicationContext());
            }

            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private class StateListener implements UpdateCallback
    {
        @Override
        public void onResult(boolean succeeded, UpdateManager.UpdateResult result)
        {
            // The update has ended: the service stops, and onDestroy releases the locks.
            stopSelf();
        }

        @Override
        public void onStart()
        {
            // onStart marks a retry as pending and onMessage clears the mark.
            updateManager.setRetryPending(true);
        }

        @Override
        public void onMessage(boolean succeeded, String message)
        {
            updateManager.setRetryPending(false);
        }

        /**
         * Progress is ignored.
         */
        @Override
        public void onProgress(int progress, String msg)
        {}
    }
}

/*
 * Drives the background entry points end to end: the scheduled scan service and the results it
 * opens, the wake service's behaviour on each network type, the worker that starts the link
 * service, and the setting and cancelling of alarms.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.belnelor.engine.AlarmScheduler;
import com.belnelor.engine.ScanEngine;
import com.belnelor.engine.ScanEngineListener;
import com.belnelor.noslink.webvaccine.ServiceWorker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;
import java.util.UUID;

import app.receiver.EventReceiver;
import app.util.IntentUtils;
import log.ScanLogger;
import m1.AlarmHelper;
import scanservice.ScanService2;
import scanservice.WakeService;

public class BackgroundJobsTest extends AppTestBase {

    /**
     * Starts ScanService2 with the given calltype and, if asked, cancels its scan through the
     * service's own callback. It then settles up to 50 times until the service stops itself, and
     * fails if it never does.
     */
    private ScanService2 scan2(int callType, boolean cancel) throws Exception {
        ScanService2 service = Robolectric.buildService(ScanService2.class,
                new Intent(app, ScanService2.class).putExtra("calltype", callType)).create().startCommand(0, 1).get();
        if (cancel) ScanEngine.getInstance().cancelTask((ScanEngineListener) field(service, "scanCallback"));
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    /**
     * Three runs in one test: a plain scheduled scan, one with reservCallType set, and a cancelled
     * one.
     */
    @Test
    public void scheduledScanOpensTheResultsByAction() throws Exception {
        prepareDatabases();
        // The pattern is the installed APK's own hash, so the scan finds exactly one malware
        // package.
        addPattern(installApp("com.example.bad", "Bad", "bad apk", 0), "1/1/B");
        scan2(1282, false);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals("com.belnelor.SCANRESULT", result.getAction());
        // totalNum must equal the number of applications the package manager lists.
        assertEquals(app.getPackageManager().getInstalledApplications(0).size(), result.getIntExtra("totalNum", -1));
        assertEquals(1, result.getIntExtra("malwareNum", -1));
        // Without reservCallType the result has no calltype extra and no broadcast is sent.
        assertNull(result.getStringExtra("calltype"));
        // The record keeps the label given at install, so getAll shows the app name Bad.
        assertEquals("Bad", ScanLogger.getInstance(app).getAll().get(0).getAppName());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // With reservCallType equal to the run's calltype, the result carries reserv, and a start
        // broadcast and a stop broadcast are sent in that order.
        ScanService2.reservCallType = 1282;
        scan2(1282, false);
        assertEquals("reserv", shadowOf(app).getNextStartedActivity().getStringExtra("calltype"));
        assertEquals("com.belnelor.nosmobilelight.RESERV_SERVICE_START", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("com.belnelor.nosmobilelight.RESERV_SERVICE_STOP", shadowOf(app).getBroadcastIntents().get(1).getAction());

        // A cancelled scan still opens the results screen, but without totalNum.
        scan2(1284, true);
        Intent cancelled = shadowOf(app).getNextStartedActivity();
        assertEquals("com.belnelor.SCANRESULT", cancelled.getAction());
        assertFalse(cancelled.hasExtra("totalNum"));
    }

    /**
     * Replaces the shadow's active network with a connected network of the given type, subtype 0
     * and available.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * On mobile the service stops at once and asks for the battery exemption. On Wi-Fi it holds a
     * wake lock and a Wi-Fi lock until the update ends and destroy releases them. On Ethernet it
     * takes only the wake lock.
     */
    @Test
    public void wakeServiceUpdatesOnAllowedNetworks() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        WakeService mobile = Robolectric.buildService(WakeService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(mobile).isStoppedBySelf());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());

        network(ConnectivityManager.TYPE_WIFI);
        ServiceController<WakeService> wifi = Robolectric.buildService(WakeService.class).create().startCommand(0, 1);
        // Taken right after the start command, this is the wake lock that start acquired.
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        WifiManager.WifiLock wifiLock = field(wifi.get(), "wifiLock");
        assertTrue(wake.isHeld() && wifiLock.isHeld());
        // the update's end stops the service, and its destroy releases the locks
        for (int i = 0; i < 50 && !shadowOf(wifi.get()).isStoppedBySelf(); i++) settle();
        assertTrue(shadowOf(wifi.get()).isStoppedBySelf());
        wifi.destroy();
        assertFalse(wake.isHeld() || wifiLock.isHeld());

        network(ConnectivityManager.TYPE_ETHERNET);
        WakeService other = Robolectric.buildService(WakeService.class).create().startCommand(0, 1).get();
        assertNull(field(other, "wifiLock"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Runnable::run as the executor runs the worker's tasks on the calling thread, and get() waits
     * for the result.
     */
    private ListenableWorker.Result runWorker() throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        return new ServiceWorker(app, params).startWork().get();
    }

    @Test
    public void workerStartsTheLinkServiceUnlessRestricted() throws Exception {
        assertTrue(runWorker() instanceof ListenableWorker.Result.Success);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NOSForegroundService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("callWebCommand", false));

        // With background restriction set, the worker still reports success but starts no service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        assertTrue(runWorker() instanceof ListenableWorker.Result.Success);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Two start calls leave one alarm. That alarm's intent has callWebCommand set to false, since
     * the check's default of true would fail otherwise.
     */
    @Test
    public void alarmsAreSetAndCancelled() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AlarmHelper.startRepeatingAlarm(app, true);
        AlarmHelper.startRepeatingAlarm(app, false);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm repeats every 60000 ms, one minute.
        assertEquals(60000L, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NOSForegroundService.class.getName(), fired.getComponent().getClassName());
        assertFalse(fired.getBooleanExtra("callWebCommand", true));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two EventReceiver alarms with request codes 2304 and 2305, both removed by the
        // cancelAlarms call below.
        for (int code : new int[]{2304, 2305}) {
            am.set(AlarmManager.RTC, 1000L, IntentUtils.createBroadcastPendingIntent(app, code,
                    new Intent(app, EventReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        AlarmScheduler.cancelAlarms(app);
        assertNull(alarms.getNextScheduledAlarm());

        am.set(AlarmManager.RTC, 1000L, IntentUtils.createBroadcastPendingIntent(app, 2304,
                new Intent(app, EventReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // With AlarmScheduler's initialized flag forced back to false, cancelAlarms leaves the
        // 2304 alarm in place, so cancelling needs that flag set, as the earlier calls in this
        // test left it.
        setStatic("com.belnelor.engine.AlarmScheduler", "initialized", false);
        AlarmScheduler.cancelAlarms(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}

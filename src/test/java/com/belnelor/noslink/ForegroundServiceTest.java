/*
 * Runs NOSForegroundService with the guard started by ProtectionController.startGuard and checks
 * what its work leaves behind: notifications, ScanLogger rows, scheduled alarms, launched
 * activities and the event log. runService starts the next queued service and waits until it is
 * idle. nextActivity drains started activities until it finds one of a given class. Tests read the
 * private fields pendingMessages, addedPackages and handler to check how package events are queued
 * and how teardown works.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belnelor.noslink.realtimescan.UnInstallActivity;
import com.belnelor.noslink.scan.ScanResultActivity;
import com.belnelor.noslink.scan.ScanResultListService;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

import av.scan.PatternDatabase;
import log.ScanLogger;
import m1.ProtectionController;

public class ForegroundServiceTest extends AppTestBase {

    private ServiceController<NOSForegroundService> runService() throws Exception {
        ServiceController<NOSForegroundService> c = startNext(NOSForegroundService.class);
        waitIdle(c.get());
        return c;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Every activity it passes over is consumed and lost, and an intent with no component never
     * matches.
     */
    private Intent nextActivity(Class<?> type) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (type.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void updateThenFullScanShowsTheMalware() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ProtectionController.startGuard(app, false);
        addPattern(installApp("com.example.bad", "Bad", "bad apk", 0), "1/1/B");

        ServiceController<NOSForegroundService> c = runService();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(493840));
        assertNotNull(shadowOf(nm).getNotification(4100));
        assertEquals("com.example.bad", ScanLogger.getInstance(app).getAll().get(0).getPackageName());
        // Event 0x2100 is not among those the run logs.
        assertFalse(loggedEvents().contains(0x2100));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm repeats every 60000 ms, which is one minute.
        assertEquals(60000L, alarm.getIntervalMs());
        assertNotNull(startNext(ScanResultListService.class));

        // Cmd 147 sent through startCommand plays the alarm's start; with the malware row logged,
        // it opens ScanResultActivity.
        Intent alarmStart = new Intent(app, NOSForegroundService.class).putExtra("cmd", 147);
        c.withIntent(alarmStart).startCommand(0, 2);
        assertNotNull(nextActivity(ScanResultActivity.class));

        // After one more record is added for the same package, the same command opens no result
        // and leaves no alarm scheduled.
        ScanLogger.getInstance(app).addRecord("com.example.bad", null, "x", 0, 0);
        c.withIntent(alarmStart).startCommand(0, 3);
        assertNull(nextActivity(ScanResultActivity.class));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void addedPackagesGetTheRealtimeScan() throws Exception {
        ProtectionController.startGuard(app, false);
        NOSForegroundService service = runService().get();
        addPattern(installApp("com.example.bad", "Bad", "bad apk", 0), "1/1/B");
        installApp("com.example.good", "Good", "good apk", 0);
        addPattern(installApp("com.example.bad2", "Bad2", "bad2 apk", 0), "1/1/B");

        // the first starts the realtime scan; the other two arrive while it runs
        for (String pkg : new String[]{"com.example.bad", "com.example.good", "com.example.bad2"}) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The three broadcasts leave only one pending message in the service's queue.
        List<Integer> queue = field(service, "pendingMessages");
        assertEquals(1, queue.size());
        waitIdle(service);

        // the latest start comes first
        assertEquals("com.example.bad2", nextActivity(UnInstallActivity.class).getStringExtra("packageName"));
        Intent prompt = nextActivity(UnInstallActivity.class);
        assertEquals("com.example.bad", prompt.getStringExtra("packageName"));
        assertEquals("Bad", prompt.getStringExtra("appName"));
        assertEquals("Trojan/Android.Sample.B", prompt.getStringExtra("diagName"));
        // The clean app gets no prompt, so there are exactly two.
        assertNull(nextActivity(UnInstallActivity.class));
        // Every added package has been handled and removed from the list.
        assertTrue(((List<?>) field(service, "addedPackages")).isEmpty());
    }

    @Test
    public void installDuringTheUpdateIsScannedAfterTheFullScan() throws Exception {
        ProtectionController.startGuard(app, false);
        installApp("com.example.good", "Good", "good apk", 0);
        NOSForegroundService service = startNext(NOSForegroundService.class).get();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.good")));
        // The broadcast arrives before the service is idle, so its scan has to wait for the full
        // scan.
        waitIdle(service);
        // 8001 and 8003 are a scan's start and end: the full scan, then the realtime scan
        assertEquals(Arrays.asList(8000, 8001, 8003, 8001, 8003), loggedEvents());
    }

    @Test
    public void fullScanIsDroppedWhenTheDatabaseIsClosed() throws Exception {
        ProtectionController.startGuard(app, false);
        // With the pattern database closed, the full scan is dropped and never logs 8001.
        PatternDatabase.getInstance(app).closeAll();
        runService();
        assertFalse(loggedEvents().contains(8001));
    }

    @Test
    public void destroyTearsDownOnlyWhenUnbound() throws Exception {
        ProtectionController.startGuard(app, false);
        ServiceController<NOSForegroundService> c = runService();
        // A non-null remote binding makes onDestroy leave the service running.
        com.belnelor.noslink.binding.BindingService.remoteBinding =
                com.belnelor.nosmobilelink.binding.NOSMobileBinding.Stub.asInterface(new android.os.Binder());
        c.get().onDestroy();
        assertTrue(NOSForegroundService.isRunning());

        com.belnelor.noslink.binding.BindingService.remoteBinding = null;
        // An alarm is scheduled first, so the check below shows that the real teardown cancels it.
        c.get().scheduleAlarm();
        c.destroy();
        assertFalse(NOSForegroundService.isRunning());
        assertNull(alarms().getNextScheduledAlarm());
        // a START_SCANNER that comes after onDestroy is ignored
        int events = loggedEvents().size();
        ((android.os.Handler) field(c.get(), "handler")).sendEmptyMessage(3);
        settle();
        // No new events are logged.
        assertEquals(events, loggedEvents().size());
    }
}

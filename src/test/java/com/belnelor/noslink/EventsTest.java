/*
 * Checks how the app reacts to boot, shutdown and package broadcasts: which service each one
 * starts, which notifications and ScanLogger rows change, and what happens to the web command
 * session. Settings are written straight into the ENGINE_SETTINGS preferences before a broadcast
 * is sent. runNewAppCheck runs IxAntiMalwareService for one added package until it stops itself,
 * then returns and clears the broadcasts it sent.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belnelor.engine.service.IxAntiMalwareService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.receiver.EventReceiver;
import log.ScanLogger;
import m1.RunningStatePrefs;
import scanservice.ScanService2;
import session.WebCommandSession;

public class EventsTest extends AppTestBase {

    private void setting(String key, Object value) {
        // Only Boolean and Integer values are handled; any other type fails the Integer cast.
        // commit writes synchronously, so the receivers see the value at once.
        android.content.SharedPreferences.Editor e = app.getSharedPreferences("ENGINE_SETTINGS", 0).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putInt(key, (Integer) value);
        e.commit();
    }

    private void broadcast(Intent intent) {
        // Idling the main looper runs the receivers before the test asserts anything.
        app.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric registers manifest receivers without their data schemes, so a package: broadcast
     * goes to the receivers the package manager resolves for it.
     */
    private void deliver(Intent intent) throws Exception {
        // Each resolved receiver is created through its no-argument constructor and called
        // directly on this thread.
        for (android.content.pm.ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    private Intent packageIntent(String action, String pkg) {
        return new Intent(action, Uri.parse("package:" + pkg));
    }

    @Test
    public void bootStartsTheBootScanAndRecordsTheTime() {
        setting("scan_on_boot", true);
        setting("realtime_protection", true);
        setting("infection_action", 2);
        // The malware notification is posted before boot, so the later check shows that no
        // notification 4097 remains after boot.
        m1.ScanLogger.showMalwareNotification(app);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(ScanService2.class.getName(), scan.getComponent().getClassName());
        // The boot scan is started with calltype 1282.
        assertEquals(1282, scan.getIntExtra("calltype", -1));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4097));
        assertTrue(app.getSharedPreferences("ENGINE_SETTINGS", 0).getLong("last_boot_time", 0) > 0);
    }

    @Test
    public void bootWithScanOnBootOffStartsNothing() {
        // With scan_on_boot never set, boot starts no service.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void packageEvents() throws Exception {
        deliver(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.new"));
        // An intent with no action or data starts nothing, and neither does an install while
        // install_scan is off.
        new EventReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());

        // Once install_scan is on, an install starts IxAntiMalwareService with the package's URI
        // as its data.
        setting("install_scan", true);
        deliver(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.new"));
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(IxAntiMalwareService.class.getName(), check.getComponent().getClassName());
        assertEquals(Uri.parse("package:com.example.new"), check.getData());

        ScanLogger log = ScanLogger.getInstance(app);
        log.addRecord("com.example.bad", "Bad", "Trojan/Android.Sample.B", 1, 1);
        log.addRecord("com.example.other", "Other", "Trojan/Android.Sample.B", 1, 1);
        // Removing a package drops its row from getAll, while getRecords still keeps both records.
        deliver(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.bad"));
        assertEquals(1, log.getAll().size());
        assertEquals("com.example.other", log.getAll().get(0).getPackageName());
        assertEquals(2, log.getRecords().size());
    }

    /**
     * Runs the service for the package, waits up to 50 settle rounds for it to stop itself, then
     * clears the broadcasts so each call sees only its own.
     */
    private List<Intent> runNewAppCheck(String pkg) throws Exception {
        IxAntiMalwareService service = Robolectric.buildService(IxAntiMalwareService.class,
                packageIntent(Intent.ACTION_PACKAGE_ADDED, pkg)).create().startCommand(0, 1).get();
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void newAppCheckReportsToTheRealtimeReceiver() throws Exception {
        prepareDatabases();
        addPattern(installApp("com.example.bad", "Bad", "bad apk", 0), "1/1/B");
        installApp("com.example.good", "Good", "good apk", 0);

        List<Intent> bad = runNewAppCheck("com.example.bad");
        // CHECKING_NEW_APP is sent first; the malware result follows and is addressed to this
        // app's package.
        assertEquals("com.belnelor.CHECKING_NEW_APP", bad.get(0).getAction());
        assertEquals("com.belnelor.NEW_APP_IS_MALWARE", bad.get(1).getAction());
        assertEquals(app.getPackageName(), bad.get(1).getPackage());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4097));

        List<Intent> good = runNewAppCheck("com.example.good");
        // A clean app gets CHECK_APP_SUCCESS with its label in appName.
        assertEquals("com.belnelor.CHECK_APP_SUCCESS", good.get(1).getAction());
        assertEquals("Good", good.get(1).getStringExtra("appName"));
    }

    @Test
    public void bootReceiverResetsTheWebSession() {
        // Boot with no shutdown recorded ends the session.
        WebCommandSession session = WebCommandSession.getInstance(app);
        session.startWithTime(1);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(WebCommandSession.isActive());

        session.startWithTime(2);
        // Shutdown ends the session and records that the device is off.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(WebCommandSession.isActive());
        assertTrue(RunningStatePrefs.isDeviceOff(app));

        session.startWithTime(3);
        // Boot after a recorded shutdown keeps the session active and clears the device-off flag.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(WebCommandSession.isActive());
        assertFalse(RunningStatePrefs.isDeviceOff(app));
    }
}

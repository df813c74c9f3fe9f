/*
 * Runs ScanService to its end over prepared databases and checks what a scan hands on. A detected
 * package must log event 8001 once, post notification 4097 and queue a ScanResultListService
 * start, while a clean scan queues no service. UpdateService must stop itself and queue a scan,
 * which is then also run to its end.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.belnelor.noslink.scan.ScanResultListService;
import com.belnelor.noslink.scan.ScanService;
import com.belnelor.noslink.update.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class ScanServicesTest extends AppTestBase {

    /** Runs the started scan to its end, so that no scan of this test finishes in the next. */
    private void scanOnce(ServiceController<ScanService> started) throws Exception {
        ScanService service = started.get();
        // Settles up to 50 rounds and stops early once the service has stopped itself; if 50
        // rounds are not enough the assert below fails.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.toast_scan_finish), ShadowToast.getTextOfLatestToast());
    }

    private void scanOnce() throws Exception {
        scanOnce(Robolectric.buildService(ScanService.class).create().startCommand(0, 1));
    }

    @Test
    public void scanServiceHandsDetectionsToTheResults() throws Exception {
        prepareDatabases();
        addPattern(installApp("com.example.bad", "Bad", "bad apk", 0), "1/1/B");
        scanOnce();
        // Counting with frequency, not contains, requires exactly one 8001 event.
        assertEquals(1, Collections.frequency(loggedEvents(), 8001));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4097));
        assertNotNull(startNext(ScanResultListService.class));
    }

    @Test
    public void cleanScanStartsNoResults() throws Exception {
        prepareDatabases();
        installApp("com.example.good", "Good", "good apk", 0);
        scanOnce();
        // A scan with no detection queues no further service start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateServiceHandsOffToTheScan() throws Exception {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        // The same bounded wait as in scanOnce, for UpdateService.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        scanOnce(startNext(ScanService.class));
    }
}

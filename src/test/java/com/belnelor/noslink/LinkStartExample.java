/*
 * Opens a noslink run link and prints the state that the start leaves behind. The link comes from
 * the link system property, or is built with the current time as its s value. It prints whether
 * the foreground service runs, the text of notification 493840, whether the pattern database is
 * ready, and each logged package with its diagnosis and their count. Nothing is asserted, so a run
 * only shows output.
 */
package com.belnelor.noslink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import av.scan.PatternDatabase;
import log.LogRecord;
import log.ScanLogger;

/**
 * Starts the app as its users do, from a link, and prints what came back.
 * mvn test -Dtest=LinkStartExample [-Dlink=noslink://run?m=svcstart&l=...&p=...&s=...]
 */
public class LinkStartExample extends AppTestBase {
    @Test
    public void run() throws Exception {
        // Without -Dlink, s is the current time in milliseconds, so each run uses a new start
        // time.
        String link = System.getProperty("link", "noslink://run?m=svcstart&l=svc1&p=42&s=" + System.currentTimeMillis());
        openLink(link);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(493840);
        System.out.println("link: " + link);
        System.out.println("service running: " + NOSForegroundService.isRunning());
        System.out.println("notification: " + (n == null ? null : n.extras.getString(Notification.EXTRA_TEXT)));
        System.out.println("pattern database ready: " + PatternDatabase.getInstance(app).isReady());
        for (LogRecord r : ScanLogger.getInstance(app).getAll()) {
            System.out.println("malware: " + r.getPackageName() + " " + r.getDiagnosis());
        }
        System.out.println("malware found: " + ScanLogger.getInstance(app).getAll().size());
    }
}

/*
 * Checks what a svcstart link does on the first start and on a repeated start. The first start
 * must run the foreground service with its notification text and activate the web command session.
 * The link's s value must become start_time in WEB_SESSION, and both databases, the config file
 * and a ready pattern database must exist. A second start must leave an existing database file
 * unwritten.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import java.io.File;

import av.scan.PatternDatabase;
import session.WebCommandSession;

public class LinkStartTest extends AppTestBase {

    @Test
    public void linkStartsTheProtectionService() throws Exception {
        openLink("noslink://run?m=svcstart&l=svc1&p=42&s=1700000000000");

        assertTrue(NOSForegroundService.isRunning());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(493840);
        assertEquals(app.getString(R.string.notification_run_service),
                n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(WebCommandSession.isActive());
        // The s parameter of the link, 1700000000000, is stored unchanged as a long.
        assertEquals(1700000000000L, app.getSharedPreferences("WEB_SESSION", 0).getLong("start_time", 0));
        assertTrue(app.getDatabasePath("mobptn.db").exists());
        assertTrue(app.getDatabasePath("zix_common.db").exists());
        assertTrue(app.getFileStreamPath("zix_config.xml").exists());
        assertTrue(PatternDatabase.getInstance(app).isReady());
    }

    @Test
    public void secondStartKeepsTheDatabases() throws Exception {
        openLink("noslink://run?m=svcstart&l=svc1&p=42&s=1");
        File db = app.getDatabasePath("mobptn.db");
        long created = db.lastModified();
        // The modification time is moved back by 100000 ms, so any rewrite would replace it, and
        // the final equality shows the file was not copied again.
        db.setLastModified(created - 100000);
        // The session is stopped between the starts; with a session active,
        // ProtectionController.startGuard returns false.
        WebCommandSession.getInstance(app).stop(app);

        openLink("noslink://run?m=svcstart&l=svc1&p=42&s=2");

        assertEquals(created - 100000, db.lastModified());
    }
}

/*
 * Exercises ProtectionController's start and shutdown and the database preparation around them.
 * startGuard prepares the config and asks for the foreground service with callWebCommand set, but
 * refuses while a web command session is active. Preparation copies the shipped database again
 * when the config version is old or the file's SHA-256 no longer matches. shutdownProtection
 * succeeds only once neither a session nor a remote binding is left, then stops the service and
 * turns real-time protection off.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belnelor.noslink.binding.BindingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import app.util.IntentUtils;
import hash.FileDigests;
import m1.ProtectionController;
import session.WebCommandSession;

public class ProtectionControllerTest extends AppTestBase {

    /**
     * Overwrites zix_config.xml with a ver string followed by a hash string, in the resources form
     * that IntentUtils.readXmlStrings reads back in order, so index 0 is the version.
     */
    private void writeConfig(String ver, String hash) throws Exception {
        Files.write(app.getFileStreamPath("zix_config.xml").toPath(),
                ("<resources><string name=\"ver\">" + ver + "</string><string name=\"hash\">" + hash
                        + "</string></resources>").getBytes("UTF-8"));
    }

    @Test
    public void startGuardPreparesTheDatabasesAndStartsTheService() throws Exception {
        assertTrue(ProtectionController.startGuard(app, true));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NOSForegroundService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("callWebCommand", false));
        // After preparation the recorded version is 1.
        assertEquals("1", IntentUtils.readXmlStrings(app.getFileStreamPath("zix_config.xml")).get(0));

        WebCommandSession.getInstance(app).startWithTime(5);
        // With a session started, startGuard returns false and queues no service start.
        assertFalse(ProtectionController.startGuard(app, true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void outdatedOrDamagedDatabasesAreReplaced() throws Exception {
        prepareDatabases();
        File db = app.getDatabasePath("mobptn.db");
        String shipped = FileDigests.sha256(db);

        // Version 0 with a hash that still matches forces a copy: the modification time set to
        // 1000 must change and the version must become 1.
        writeConfig("0", shipped);
        db.setLastModified(1000);
        prepareDatabases();
        assertNotEquals(1000, db.lastModified());
        assertEquals("1", IntentUtils.readXmlStrings(app.getFileStreamPath("zix_config.xml")).get(0));

        // Adding a pattern alters the database, so its digest differs; the next preparation must
        // bring back the shipped digest even though the version is current.
        addPattern(installApp("com.example.bad", "Bad", "bad apk", 0), "1/1/B");
        assertNotEquals(shipped, FileDigests.sha256(db));
        prepareDatabases();
        assertEquals(shipped, FileDigests.sha256(db));
    }

    @Test
    public void shutdownOnlyWhenNothingHoldsTheProtection() throws Exception {
        openLink("noslink://run?m=svcstart&l=svc1&p=42&s=1");
        // The session opened by the link blocks shutdown.
        assertFalse(ProtectionController.shutdownProtection(app));

        WebCommandSession.getInstance(app).stop(app);
        // With the session stopped, a bound remote binding still blocks shutdown.
        BindingService.remoteBinding = com.belnelor.nosmobilelink.binding.NOSMobileBinding.Stub.asInterface(
                Robolectric.buildService(BindingService.class).create().get().onBind(new Intent()));
        assertFalse(ProtectionController.shutdownProtection(app));

        BindingService.remoteBinding = null;
        // Only with both holders gone does shutdown return true, stop NOSForegroundService and
        // switch real-time protection off.
        assertTrue(ProtectionController.shutdownProtection(app));
        assertEquals(NOSForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(config.SettingsStore.isRealtimeProtectionEnabled(app));
    }
}

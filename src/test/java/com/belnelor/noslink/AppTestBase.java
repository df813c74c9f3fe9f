/*
 * Base for Robolectric tests. Before each test it resets the app's singletons and flags by
 * reflection, so getInstance calls build new objects against the current test's application. The
 * helpers run the main looper until background work settles, start the service the app last asked
 * for, open a web link, install fake packages, seed the pattern database and read back the scan
 * log's event codes.
 */
package com.belnelor.noslink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.belnelor.noslink.webvaccine.WebControlActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import m1.ProtectionController;

/**
 * Robolectric keeps a test class's static fields for the whole run; each test starts as a fresh
 * process does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    /**
     * Every named class must declare the named field, or Class.forName or getDeclaredField throws
     * and every test fails in setup; a renamed singleton field has to be renamed here too.
     */
    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic("com.belnelor.engine.ScanEngine", "instance", null);
        setStatic("com.belnelor.engine.AlarmScheduler", "initialized", false);
        setStatic("av.scan.PatternDatabase", "inst", null);
        setStatic("av.scan.CommonDatabase", "inst", null);
        setStatic("log.ScanLogger", "instance", null);
        setStatic("session.WebCommandSession", "instance", null);
        setStatic("app.update.UpdateManager", "instance", null);
        setStatic("m1.RunningStatePrefs", "prefs", null);
        setStatic("com.belnelor.noslink.NOSForegroundService", "instance", null);
        setStatic("com.belnelor.noslink.NOSForegroundService", "running", false);
        setStatic("com.belnelor.noslink.binding.BindingService", "remoteBinding", null);
        setStatic("com.belnelor.noslink.scan.ScanResultActivity", "instance", null);
        setStatic("com.belnelor.noslink.scan.ScanResultActivity2", "instance", null);
        setStatic("com.belnelor.noslink.scan.ScanResultListService", "instance", null);
        // reservCallType is an int field; the boxed 0 is unboxed by Field.set.
        setStatic("scanservice.ScanService2", "reservCallType", 0);
    }

    /**
     * A null owner works only for static fields, and setAccessible lets private ones be written; a
     * static final field would make set throw IllegalAccessException.
     */
    protected static void setStatic(String className, String name, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Finds only fields declared on the owner's runtime class itself, not inherited ones; the cast
     * is unchecked, so a wrong T shows up as ClassCastException in the caller.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Runs the main looper and the background AsyncTasks until both have nothing left. */
    protected static void settle() throws InterruptedException {
        // At most 200 rounds of 20 to 40 ms each, about 4 to 8 seconds in all; after that it
        // returns without failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives AsyncTask threads time to post back to the main looper.
            Thread.sleep(20);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // Idleness must hold twice, 20 ms apart, so a result posted just after the first
                // check still gets run.
                Thread.sleep(20);
                if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            }
        }
    }

    /** Creates and starts the service the app last asked for, as the system would. */
    protected <T extends Service> ServiceController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService removes each intent it returns, so starts of other services
        // skipped here are gone for later calls.
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        if (intent == null) throw new AssertionError("no start of " + type.getName());
        // Flags 0 and start id 1 for the single start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Opens the link as a browser does and runs the protection service until its queue is idle. */
    protected NOSForegroundService openLink(String link) throws Exception {
        // The permission is granted before the activity runs, so notifications posted during the
        // link flow are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(WebControlActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        NOSForegroundService service = startNext(NOSForegroundService.class).get();
        waitIdle(service);
        return service;
    }

    /** Runs the main looper until the protection service's queue is empty and nothing is busy. */
    protected void waitIdle(NOSForegroundService service) throws Exception {
        // Up to 100 settle rounds; the service must declare a List pendingMessages field and a
        // boolean busy field.
        for (int i = 0; i < 100; i++) {
            settle();
            List<Integer> queue = field(service, "pendingMessages");
            if (queue.isEmpty() && !(Boolean) field(service, "busy")) return;
        }
        throw new AssertionError("queue not idle");
    }

    /** The databases as the guard's start leaves them, without the service start it asks for. */
    protected void prepareDatabases() {
        ProtectionController.startGuard(app, false);
        // Clears the recorded service starts so a later startNext does not pick up the start the
        // guard asked for.
        shadowOf(app).clearStartedServices();
    }

    protected File installApp(String pkg, String label, String content, int flags) throws Exception {
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        // The content is the whole fake APK, so two packages with the same content get the same
        // SHA-1 and match the same pattern.
        Files.write(apk.toPath(), content.getBytes("UTF-8"));
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.flags = flags;
        // nonLocalizedLabel makes the label the app name the package manager reports.
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
        return apk;
    }

    /** Adds the file's SHA-1 to the pattern database (or the exception table of the common one). */
    protected void addPattern(String dbName, File file, String sql, Object value) throws Exception {
        // The SHA-1 bytes bind as the first parameter and value as the second, so sql needs
        // exactly two placeholders in that order.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
        // Flags 0 are OPEN_READWRITE without CREATE_IF_NECESSARY, so the database file must
        // already exist, for example from prepareDatabases.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(dbName).getPath(), null, 0);
        db.execSQL(sql, new Object[]{sha1, value});
        db.close();
    }

    protected void addPattern(File apk, String diag) throws Exception {
        // Stores the APK's SHA-1 in mobptn.db's malpattern table with the given diagnosis.
        addPattern("mobptn.db", apk, "INSERT INTO malpattern (dhash, diag) VALUES (?, ?)", diag);
    }

    /** The event codes in the scan log, oldest first. */
    protected List<Integer> loggedEvents() {
        List<Integer> codes = new ArrayList<>();
        // Returns an empty list when nothing has created the log database, rather than opening and
        // creating it.
        if (!app.getDatabasePath("zix_log.db").exists()) return codes;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("zix_log.db").getPath(), null, 0);
        Cursor c = db.rawQuery("SELECT code FROM event ORDER BY _id", null);
        while (c.moveToNext()) codes.add(c.getInt(0));
        c.close();
        db.close();
        return codes;
    }
}

/*
 * Exercises ScanEngine scans of installed apps, of a given package list, of external storage and
 * of the whole device. Each outcome is read through a Recorder listener that keeps every progress
 * value and event. The archive helper writes a two-entry zip, optionally patched so that both
 * entries share one name, and apkCopy repacks the build's resource APK with one extra entry so its
 * hash is its own. Other tests cover the ScanLogger history, exception rows and system apps, error
 * and cancel paths, and the option settings.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.belnelor.engine.EngineException;
import com.belnelor.engine.ScanEngine;
import com.belnelor.engine.ScanEngineListener;
import com.belnelor.engine.ScanEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import av.scan.DuplicateEntryDetector;
import log.ScanLogger;

public class EngineTest extends AppTestBase {

    /**
     * Progress values and events are appended together in each callback, so index i of both lists
     * belongs to the same callback.
     */
    static class Recorder implements ScanEngineListener {
        final List<ScanEvent> events = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        boolean started, finished, cancelled;
        public void onScanStarted() { started = true; }
        public void onScanFinished() { finished = true; }
        public void onScanCancelled() { cancelled = true; }
        public void onScanProgress(int p, ScanEvent e) { progress.add(p); events.add(e); }

        /**
         * Uses the first event whose first entry names the target. A null result means the target
         * was scanned and found clean, while a target that was never reported throws, so the two
         * cases stay distinct.
         */
        String diagnosisOf(String target) {
            for (ScanEvent e : events) {
                if (e.entries.get(0).target.equals(target)) return e.entries.get(0).diagnosis;
            }
            throw new AssertionError("not scanned: " + target);
        }
    }

    /**
     * Calls init again before each scan, then waits up to 50 settle rounds for onScanFinished
     * before failing the assertion.
     */
    private Recorder scan(int type, ArrayList<String> targets) throws Exception {
        ScanEngine.init(app);
        Recorder r = new Recorder();
        ScanEngine.getInstance().restart(r, type, targets, false);
        for (int i = 0; i < 50 && !r.finished; i++) settle();
        assertTrue("scan finished", r.finished);
        return r;
    }

    /** An archive whose central directory names "a.txt" twice when twice is true. */
    private File archive(String name, boolean twice) throws Exception {
        // The file goes on external storage so that the storage and full scans can find it.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File f = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (String entry : new String[]{"a.txt", "b.txt"}) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
                zip.closeEntry();
            }
        }
        if (twice) {
            byte[] b = Files.readAllBytes(f.toPath());
            // ISO-8859-1 maps each byte to one char and back, and both names are five bytes long.
            // Every occurrence of the name bytes therefore changes in place and no offset or size
            // in the zip shifts.
            String s = new String(b, "ISO-8859-1").replace("b.txt", "a.txt");
            Files.write(f.toPath(), s.getBytes("ISO-8859-1"));
        }
        return f;
    }

    /** A real APK (the one aapt built) with one more entry, so that its SHA-1 is its own. */
    private File apkCopy(String name) throws Exception {
        // Reads the resource APK that aapt built under target/ and writes the copy to external
        // storage.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (ZipFile in = new ZipFile("target/resources.ap_");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                ZipEntry copy = new ZipEntry(e);
                // Clearing the compressed size makes ZipOutputStream record the size it actually
                // writes; otherwise the copied size from the source entry could disagree with the
                // re-deflated data and make the write fail.
                copy.setCompressedSize(-1);
                out.putNextEntry(copy);
                in.getInputStream(e).transferTo(out);
                out.closeEntry();
            }
            // The extra entry's content is the file name, so every copy gets a different hash.
            out.putNextEntry(new ZipEntry("extra.txt"));
            out.write(name.getBytes());
            out.closeEntry();
        }
        return f;
    }

    @Test
    public void installedAppsScanFindsPatternsAndLogsThem() throws Exception {
        prepareDatabases();
        File bad = installApp("com.example.bad", "Bad", "bad apk", 0);
        installApp("com.example.good", "Good", "good apk", 0);
        addPattern(bad, "1/1/B");

        // Type 1282 with null targets scans the installed apps.
        Recorder r = scan(1282, null);

        assertTrue(r.started);
        assertEquals("Trojan/Android.Sample.B", r.diagnosisOf("com.example.bad"));
        // The good app gets an event with a null diagnosis, so it was scanned and found clean.
        assertNull(r.diagnosisOf("com.example.good"));
        // Progress is (i + 1) * 100 / total in integer arithmetic; with total 3 that gives 33, 66
        // and 100.
        int total = r.events.get(0).total;
        for (int i = 0; i < r.events.size(); i++) {
            assertEquals((i + 1) * 100 / total, (int) r.progress.get(i));
        }
        ScanLogger log = ScanLogger.getInstance(app);
        assertEquals("com.example.bad", log.getAll().get(0).getPackageName());
        assertEquals(1, log.getDetectionCount("com.example.bad"));
        // 8001 and 8003 are the scan's start and end.
        assertEquals(Arrays.asList(8000, 8001, 8003), loggedEvents());
        // an event serializes whole, its entries included
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(r.events.get(0));

        // A second scan of the same malware adds no new log row and does not raise the detection
        // count.
        scan(1282, null);
        assertEquals(1, log.getAll().size());
        assertEquals(1, log.getDetectionCount("com.example.bad"));
    }

    @Test
    public void exceptionRowAndSystemAppsAreReportedClean() throws Exception {
        prepareDatabases();
        File excepted = installApp("com.example.excepted", "E", "excepted apk", 0);
        File system = installApp("com.example.system", "S", "system apk", ApplicationInfo.FLAG_SYSTEM);
        addPattern(excepted, "1/1/B");
        addPattern(system, "1/1/C");
        // A malexception row for the excepted app's file overrides its pattern match.
        addPattern("zix_common.db", excepted, "INSERT INTO malexception (dhash, flag) VALUES (?, ?)", 1);

        Recorder r = scan(1282, null);

        assertNull(r.diagnosisOf("com.example.excepted"));
        assertNull(r.diagnosisOf("com.example.system"));
        // Neither clean report leaves a row in the log.
        assertTrue(ScanLogger.getInstance(app).getAll().isEmpty());
    }

    @Test
    public void listStorageAndFullScans() throws Exception {
        prepareDatabases();
        File bad = installApp("com.example.bad", "Bad", "bad apk", 0);
        installApp("com.example.good", "Good", "good apk", 0);
        addPattern(bad, "1/1/B");
        // Storage must be mounted or the storage scan has nothing to read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File masterKey = archive("twice.apk", true);
        File clean = archive("clean.zip", false);
        archive("other.zip", true);
        File patterned = apkCopy("patterned.apk");
        addPattern(patterned, "1/1/B");

        // Type 1281 scans only the listed packages, one event each.
        Recorder list = scan(1281, new ArrayList<>(Arrays.asList("com.example.good", "com.example.bad")));
        assertEquals(2, list.events.size());
        // Two targets give progress 1 * 100 / 2 = 50, then 100.
        assertEquals(Arrays.asList(50, 100), list.progress);
        assertEquals("Trojan/Android.Sample.B", list.diagnosisOf("com.example.bad"));

        // Four files are written, but the storage scan yields exactly two events, both of them for
        // the .apk files.
        Recorder storage = scan(1283, null);
        assertEquals(2, storage.events.size());
        assertEquals("Exploit/Android.MasterKey.A", storage.diagnosisOf(masterKey.getAbsolutePath()));
        assertEquals("Trojan/Android.Sample.B", storage.diagnosisOf(patterned.getAbsolutePath()));
        assertEquals(2, storage.events.get(0).entries.get(0).type);
        assertEquals(2, storage.events.get(1).entries.get(0).type);
        // The detector returns null for an archive whose entry names are all distinct.
        assertNull(new DuplicateEntryDetector().hasDuplicateEntries(clean.getPath()));

        // Type 1284 reports both the installed app and the storage archive in one scan.
        Recorder full = scan(1284, null);
        assertEquals("Trojan/Android.Sample.B", full.diagnosisOf("com.example.bad"));
        assertEquals("Exploit/Android.MasterKey.A", full.diagnosisOf(masterKey.getAbsolutePath()));
    }

    @Test
    public void scanErrorPaths() throws Exception {
        try {
            ScanEngine.getInstance();
            fail("getInstance before init");
        } catch (Exception e) {
            assertTrue(e instanceof EngineException);
        }
        // no databases: nothing can be found and the pattern database is not ready
        installApp("com.example.bad", "Bad", "bad apk", 0);
        // With no databases the scan still runs and finishes, but it reports the app clean.
        assertNull(scan(1281, new ArrayList<>(Arrays.asList("com.example.bad"))).diagnosisOf("com.example.bad"));
        assertFalse(av.scan.PatternDatabase.getInstance(app).isReady());

        Recorder none = new Recorder();
        ScanEngine engine = ScanEngine.getInstance();
        // An unknown type, an empty target list and a null listener each start nothing.
        engine.restart(none, 9999, null, false);
        engine.restart(none, 1281, new ArrayList<String>(), false);
        engine.restart(null, 1282, null, false);
        settle();
        assertFalse(none.started || engine.isRunning(none));

        Recorder cancelled = new Recorder();
        // The scan is checked as running, then cancelled before it can finish.
        engine.restart(cancelled, 1282, null, false);
        assertTrue(engine.isRunning(cancelled));
        engine.cancelTask(cancelled);
        settle();
        assertTrue(cancelled.cancelled);
        assertFalse(cancelled.finished || engine.isRunning(cancelled));
        // The cancelled scan logs event 8002.
        assertTrue(loggedEvents().contains(8002));
    }

    @Test
    public void optionsWriteTheSettings() {
        // Each known option turns on a setting; option 999 is ignored without an exception.
        ScanEngine.applyOption(app, 257, true);
        ScanEngine.applyOption(app, 258, true);
        ScanEngine.applyOption(app, 259, true);
        ScanEngine.applyOption(app, 999, false);
        assertTrue(config.SettingsStore.isInstallScanEnabled(app));
        assertTrue(config.SettingsStore.isNotificationEnabled(app));
        // The default option turns on real-time protection, and passing false clears all three
        // settings.
        ScanEngine.setDefaultOption(app, true);
        assertTrue(config.SettingsStore.isRealtimeProtectionEnabled(app));
        ScanEngine.setDefaultOption(app, false);
        assertFalse(config.SettingsStore.isInstallScanEnabled(app));
        assertFalse(config.SettingsStore.isRealtimeProtectionEnabled(app));
        assertFalse(config.SettingsStore.isNotificationEnabled(app));
    }
}

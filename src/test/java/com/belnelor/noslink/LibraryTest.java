/*
 * Covers helper classes used across the app, each in its own test: backup, restore and migration
 * of database files, ranged file reads, config XML and timestamp and hex formatting,
 * TaskStackBuilder, SerialExecutor ordering, channel copying and DelayedWorkTracker rescheduling.
 * Each test sets up its own inputs, and the only shared context is the app from AppTestBase.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.RunnableScheduler;
import androidx.work.impl.model.WorkSpec;

import com.belnelor.noslink.scan.ScanResultActivity;
import com.belnelor.noslink.scan.ScanResultActivity2;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.concurrent.SerialExecutor;
import app.util.BackupFileHelper;
import app.util.HexEncoder;
import app.util.IntentUtils;
import fileio.FileCopyKt;
import hash.FileDigests;
import m.TaskStackBuilder;
import m0.DelayedWorkTracker;

public class LibraryTest extends AppTestBase {

    @Test
    public void backupRestoreAndMigrate() throws Exception {
        prepareDatabases();
        File db = app.getDatabasePath("mobptn.db");
        byte[] shipped = Files.readAllBytes(db.toPath());
        // Backs up, corrupts the database, then restores; the restored bytes must match the
        // shipped file.
        BackupFileHelper.backupDatabasesAndConfig(app);
        Files.write(db.toPath(), "broken".getBytes());
        BackupFileHelper.restoreBackupFiles(app);
        assertArrayEquals(shipped, Files.readAllBytes(db.toPath()));
        // Deleting the backups removes the copy named zix_backup_mobptn.db from the files
        // directory.
        BackupFileHelper.deleteBackupFiles(app);
        assertFalse(app.getFileStreamPath("zix_backup_mobptn.db").exists());

        // Migration moves a file from the files directory into the database directory and returns
        // true.
        Files.write(app.getFileStreamPath("zix_common.db").toPath(), "new common".getBytes());
        assertTrue(BackupFileHelper.migrateToDatabase(app, "zix_common.db"));
        assertEquals("new common", new String(Files.readAllBytes(app.getDatabasePath("zix_common.db").toPath())));
        assertFalse(app.getFileStreamPath("zix_common.db").exists());
        // A second call returns false because the source is gone, and the migrated database is
        // kept.
        assertFalse(BackupFileHelper.migrateToDatabase(app, "zix_common.db"));
        assertTrue(app.getDatabasePath("zix_common.db").exists());
    }

    @Test
    public void readFileRange() throws Exception {
        File f = new File(app.getFilesDir(), "range");
        Files.write(f.toPath(), "0123456789".getBytes());
        // Offset 3 and length 4 of "0123456789" give "3456"; a length of -1 reads to the end, so
        // offset 7 gives "789".
        assertEquals("3456", new String(BackupFileHelper.readFileRange(f, 3, 4)));
        assertEquals("789", new String(BackupFileHelper.readFileRange(f, 7, -1)));
        for (File bad : new File[]{f, new File(app.getFilesDir(), "missing")}) {
            try {
                // Offset 8 plus length 5 runs past the 10-byte file, and a missing file also
                // throws a RuntimeException.
                BackupFileHelper.readFileRange(bad, 8, 5);
                fail("read past the end or of a missing file");
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void configXmlRoundTripAndFormats() throws Exception {
        prepareDatabases();
        // The first item is kept, mobptn.db's SHA-256 is inserted second, and "other/bb" is
        // dropped from what is written.
        ArrayList<String> list = new ArrayList<>(Arrays.asList("7", "splitmaldb1.db/aa", "other/bb", "common.db/cc"));
        assertTrue(IntentUtils.writeConfigXml(app, list));
        assertEquals(Arrays.asList("7", FileDigests.sha256(app.getDatabasePath("mobptn.db")), "splitmaldb1.db/aa", "common.db/cc"),
                IntentUtils.readXmlStrings(app.getFileStreamPath("zix_config.xml")));
        // An empty list writes nothing and returns false.
        assertFalse(IntentUtils.writeConfigXml(app, new ArrayList<String>()));

        // UTC is set so the formatted text does not depend on the machine's zone, and the finally
        // block restores the old zone.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Both formats use a 12-hour clock; the flag adds the AM/PM marker.
            assertEquals("2023-11-14 10:13:20", IntentUtils.formatTimestamp("1700000000000", false));
            assertEquals("2023-11-14 10:13:20 PM", IntentUtils.formatTimestamp("1700000000000", true));
        } finally {
            TimeZone.setDefault(saved);
        }
        // Each byte becomes two lowercase hex digits, zero-padded.
        assertEquals("000aff", HexEncoder.toHexString(new byte[]{0, 0x0a, (byte) 0xff}));
    }

    @Test
    public void taskStackStartsInOrderWithRootFlags() {
        Intent root = new Intent(app, ScanResultActivity.class);
        Intent top = new Intent(app, ScanResultActivity2.class);
        // The root intent is started with NEW_TASK, CLEAR_TASK and TASK_ON_HOME set.
        TaskStackBuilder.create(app).addNextIntent(root).addNextIntent(top).startActivities();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanResultActivity2.class.getName(), started.getComponent().getClassName());
        Intent first = shadowOf(app).getNextStartedActivity();
        int rootFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
        assertEquals(rootFlags, first.getFlags() & rootFlags);
        // The caller's root intent keeps flags 0, so the flags go onto a copy.
        assertEquals(0, root.getFlags());
        try {
            // A builder with no intents throws IllegalStateException.
            TaskStackBuilder.create(app).startActivities();
            fail("empty builder");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void serialExecutorKeepsOrderPastAFailure() throws Exception {
        // Three pool threads could run the commands in any order; the serial executor must still
        // run them one at a time, in submission order.
        ExecutorService pool = Executors.newFixedThreadPool(3);
        SerialExecutor serial = new SerialExecutor(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        CountDownLatch done = new CountDownLatch(1);
        // Command 5 throws, but every later command still runs, in order.
        for (int i = 0; i < 20; i++) {
            final int n = i;
            serial.execute(() -> {
                order.add(n);
                if (n == 5) throw new IllegalStateException("command 5 fails");
            });
        }
        // Queued last, the latch task can only run after all 20 commands.
        serial.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        pool.shutdown();
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 20; i++) expected.add(i);
        assertEquals(expected, order);
    }

    @Test
    public void copyChannelCopiesAndCloses() throws Exception {
        // Seed 1 makes the 10000 random bytes the same on every run.
        byte[] data = new byte[10000];
        new java.util.Random(1).nextBytes(data);
        ReadableByteChannel in = Channels.newChannel(new ByteArrayInputStream(data));
        File out = new File(app.getFilesDir(), "copy");
        FileChannel channel = new RandomAccessFile(out, "rw").getChannel();
        // copyChannel closes both channels when the copy ends.
        FileCopyKt.copyChannel(in, channel);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        assertFalse(in.isOpen() || channel.isOpen());
        try {
            // A null input throws a NullPointerException whose message is the parameter name
            // "input".
            FileCopyKt.copyChannel(null, channel);
            fail("null input");
        } catch (NullPointerException e) {
            assertEquals("input", e.getMessage());
        }
    }

    @Test
    public void delayedWorkReplacesAndCancels() {
        final List<Runnable> scheduled = new ArrayList<>();
        final List<Long> delays = new ArrayList<>();
        // The fake scheduler records each runnable and delay, and cancel removes a runnable from
        // the list.
        RunnableScheduler executor = new RunnableScheduler() {
            public void scheduleWithDelay(long delay, Runnable r) { scheduled.add(r); delays.add(delay); }
            public void cancel(Runnable r) { scheduled.remove(r); }
        };
        DelayedWorkTracker tracker = new DelayedWorkTracker(null, executor);
        WorkSpec work = new WorkSpec("work-1", "Worker");
        work.lastEnqueueTime = System.currentTimeMillis();
        work.initialDelay = 5000;
        // The delay is the enqueue time plus initialDelay minus now, so it is just under 5000 ms.
        tracker.scheduleWork(work);
        Runnable firstRun = scheduled.get(0);
        // Scheduling the same work again cancels the earlier runnable and schedules a new one, so
        // one entry remains.
        tracker.scheduleWork(work);
        assertEquals(1, scheduled.size());
        assertNotEquals(firstRun, scheduled.get(0));
        assertTrue(delays.get(1) > 4000 && delays.get(1) <= 5000);
        // Cancelling an unknown id leaves the scheduled work alone; cancelling "work-1" removes
        // it.
        tracker.cancelWork("other");
        assertEquals(1, scheduled.size());
        tracker.cancelWork("work-1");
        assertTrue(scheduled.isEmpty());
    }
}

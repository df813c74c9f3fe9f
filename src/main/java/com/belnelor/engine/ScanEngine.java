/*
 * Runs malware scans of installed apps, of APK files on external storage, or of a given package
 * list, each as an AsyncTask keyed by the listener that asked for it. init builds one engine whose
 * scanners, session, stats recorder and logger all tasks share, and getInstance fails until init
 * has run. restart decides whether a listener's existing task is kept, cancelled or replaced, then
 * starts a new ScanTask by type. Each task scans on a worker thread and reports every target
 * through onProgressUpdate, where detections are written to the scan log. On finishing, it asks
 * CleanupHandler to drop finished tasks from the map.
 */
package com.belnelor.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import config.SettingsStore;
import log.ScanLogger;
import av.scan.ApkScanner;
import av.scan.DuplicateEntryDetector;
import session.EngineSession;
import stats.StatsRecorder;
import app.util.AppNameResolver;
import app.util.IntentUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class ScanEngine {

    private Context context = null;
    private static ScanEngine instance = null;

    private ScanEngine(Context context) {
        this.context = context;
        tasks = new ConcurrentHashMap<ScanEngineListener, ScanTask>();
        apkScanner = new ApkScanner(context);
        apkScanner.init();
        engineSession = new EngineSession(context);
        engineSession.open();
        statsRecorder = new StatsRecorder(context);
        statsRecorder.start();
        fileScanner = new DuplicateEntryDetector();
        // The no-argument Handler constructor binds to the calling thread's Looper, so init must
        // run on a thread that has one, and cleanup messages are handled on that thread.
        cleanupHandler = new CleanupHandler(this);
    }

    /**
     * Replaces any earlier entry for the same listener, so the map holds at most one task per
     * listener.
     */
    private void putTask(ScanEngineListener listener, ScanTask task) {
        tasks.put(listener, task);
    }

    private ScanTask startTask(ScanEngineListener listener, int type) {
        return startTask(listener, type, null);
    }

    /**
     * Builds the task, copies targets into it when given, and returns it already started. On API
     * 14 and above it uses executeOnExecutor with AsyncTask.THREAD_POOL_EXECUTOR, so tasks for
     * different listeners run in parallel instead of queuing behind each other on the serial
     * executor that execute uses there.
     */
    private ScanTask startTask(ScanEngineListener listener, int type,
                               ArrayList<String> targets) {
        ScanTask task = new ScanTask(listener, type);
        if (targets != null) {
            task.setTargets(targets);
        }
        // HONEYCOMB_MR2 is API 13, so the reflective path starts at API 14; older versions use
        // plain execute.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Run on the shared thread pool through executeOnExecutor, looked up by reflection
            try {
                Class<?> taskClass = Class
                        .forName("com.belnelor.engine.ScanEngine$ScanTask");
                Method method = taskClass.getMethod("executeOnExecutor",
                        Executor.class, Object[].class);
                // THREAD_POOL_EXECUTOR is a static field, so the object passed to get is ignored.
                Object executor = taskClass.getField("THREAD_POOL_EXECUTOR")
                        .get(task);
                // The empty Integer array fills the varargs parameter; doInBackground never reads
                // it.
                method.invoke(task, executor, new Integer[0]);
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                    | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                // The lookup or the call failed: the task runs through execute instead.
                task.execute(new Integer[0]);
            }
        } else {
            task.execute(new Integer[0]);
        }
        return task;
    }

    private void startFullScan(ScanEngineListener listener) {
        putTask(listener, startTask(listener, SCAN_TYPE_FULL));
    }

    private void startStorageScan(ScanEngineListener listener) {
        putTask(listener, startTask(listener, SCAN_TYPE_STORAGE));
    }

    private void startInstalledAppsScan(ScanEngineListener listener) {
        putTask(listener, startTask(listener, SCAN_TYPE_INSTALLED));
    }

    private void startListScan(ScanEngineListener listener,
                               ArrayList<String> targets) {
        putTask(listener, startTask(listener, SCAN_TYPE_LIST, targets));
    }

    private Context getContext() {
        return context;
    }

    /**
     * Returns the engine built by init. Before init it throws EngineException even though no
     * throws clause is declared, and because that is a checked type, a catch of RuntimeException
     * will not stop it.
     */
    public static synchronized ScanEngine getInstance() {
        ScanEngine engine = instance;
        if (engine != null) {
            return engine;
        } else {
            // The RuntimeException type argument lets this compile without a throws clause; the
            // throw keyword only satisfies flow analysis, since sneakyThrow never returns.
            throw ScanEngine.<RuntimeException>sneakyThrow(
                    new EngineException("Fail to Init IxScanner-Engine"));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the given Throwable propagates
        // unchanged whatever its type.
        throw (T) thrown;
    }

    private ScanTask getTask(ScanEngineListener listener) {
        return tasks.get(listener);
    }

    /**
     * Runs the one-time alarm cleanup, then creates the engine only on the first call; later calls
     * keep the existing engine and ignore the new context.
     */
    public static synchronized void init(Context context) {
        AlarmScheduler.cancelAlarms(context);
        if (instance == null) {
            instance = new ScanEngine(context);
        }
    }

    private boolean hasTask(ScanEngineListener listener) {
        return tasks.containsKey(listener);
    }

    /**
     * Removes the entry and calls the task's finalize, which only calls super. When the listener
     * has no entry, remove returns null and the resulting NullPointerException is swallowed by the
     * catch, as is anything finalize throws.
     */
    private void removeTask(ScanEngineListener listener) {
        try {
            tasks.remove(listener).finalize();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the master switch 260, so passing false also clears the three individual settings.
     */
    public static void setDefaultOption(Context context, boolean value) {
        applyOption(context, 260, value);
    }

    /**
     * Option codes map to settings: 257 install scan, 258 realtime protection, 259 notification,
     * 260 master protection; unknown codes do nothing. For 260, true sets only the master flag and
     * leaves the others as they were, while false also turns all three off.
     */
    public static void applyOption(Context context, int option, boolean value) {
        switch (option) {
            case 257:
                SettingsStore.setInstallScanEnabled(context, value);
                return;
            case 258:
                SettingsStore.setRealtimeProtectionEnabled(context, value);
                return;
            case 259:
                SettingsStore.setNotificationEnabled(context, value);
                return;
            case 260:
                SettingsStore.setProtectionEnabled(context, value);
                if (value)
                    return;
                SettingsStore.setInstallScanEnabled(context, false);
                SettingsStore.setRealtimeProtectionEnabled(context, false);
                SettingsStore.setNotificationEnabled(context, false);
                return;
            default:
        }
    }

    /**
     * Ignores a null listener. If the listener already has a task, cancelRunning cancels and
     * removes it whatever its state. Otherwise a task still marked running is kept and no new scan
     * starts, while a finished one is removed. The old task is dealt with before the type is
     * checked, so an unknown scanType, or SCAN_TYPE_LIST with no targets, can remove it without
     * starting a replacement.
     */
    public synchronized void restart(ScanEngineListener listener, int scanType,
                                     ArrayList<String> targets, boolean cancelRunning) {
        if (listener == null)
            return;

        if (hasTask(listener)) {
            if (cancelRunning) {
                cancelTask(listener);
            } else if (getTask(listener).running) {
                return;
            } else {
                // running is false only after onPostExecute, so cancel has no effect on the
                // finished task; removing the entry clears the slot for the new one.
                getTask(listener).cancel(true);
                removeTask(listener);
            }
        }
        switch (scanType) {
            case SCAN_TYPE_FULL:
                startFullScan(listener);
                break;
            case SCAN_TYPE_STORAGE:
                startStorageScan(listener);
                break;
            case SCAN_TYPE_INSTALLED:
                startInstalledAppsScan(listener);
                break;
            case SCAN_TYPE_LIST:
                if (targets == null || targets.isEmpty())
                    return;
                startListScan(listener, targets);
                break;
            default:
                return;
        }
    }

    /**
     * Reports the task's running flag, which is set at construction and cleared only in
     * onPostExecute; false for a null listener or one with no task.
     */
    public synchronized boolean isRunning(ScanEngineListener listener) {
        if (listener == null)
            return false;
        if (tasks.get(listener) != null)
            return tasks.get(listener).running;
        return false;
    }

    /**
     * cancel(true) makes AsyncTask call onCancelled instead of onPostExecute and may interrupt the
     * worker. markCancelled sets the flag the scan loops check before each target, which ends the
     * loop early. The entry is removed in every case.
     */
    public synchronized void cancelTask(ScanEngineListener listener) {
        if (listener == null)
            return;
        ScanTask task = getTask(listener);
        if (task != null) {
            task.cancel(true);
            task.markCancelled();
        }
        removeTask(listener);
    }


    /**
     * Scan type codes matched in restart and doInBackground; EventReceiver also sends
     * SCAN_TYPE_INSTALLED in a service intent.
     */
    public static final int SCAN_TYPE_FULL = 1284;
    public static final int SCAN_TYPE_STORAGE = 1283;
    public static final int SCAN_TYPE_INSTALLED = 1282;
    public static final int SCAN_TYPE_LIST = 1281;
    private ApkScanner apkScanner = null;
    private EngineSession engineSession = null;
    private StatsRecorder statsRecorder = null;
    private DuplicateEntryDetector fileScanner = null;
    /**
     * Assigned in each task's onPreExecute and shared by all tasks; it is null until the first
     * task starts, which is why the finish and cancel paths check it.
     */
    private ScanLogger logger = null;
    /**
     * Refilled by each task's onPreExecute and read by scanInstalledApps on the worker.
     * Reassigning the field does not disturb a loop already iterating the previous list.
     */
    List<ApplicationInfo> installedApps;
    /**
     * ConcurrentHashMap iterators are weakly consistent, so CleanupHandler can remove entries
     * while iterating without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<ScanEngineListener, ScanTask> tasks;
    private CleanupHandler cleanupHandler;

    /**
     * Handles message 4096, which onPostExecute sends, by removing tasks no longer running. The
     * engine is held through a WeakReference, so a queued message does not keep it reachable, and
     * the handler does nothing once the engine is gone.
     */
    static class CleanupHandler extends Handler {
        WeakReference<ScanEngine> engineRef;

        CleanupHandler(ScanEngine engine) {
            this.engineRef = new WeakReference<ScanEngine>(engine);
        }

        public void handleMessage(Message msg) {
            if (msg.what == 4096) {
                ScanEngine engine = this.engineRef.get();
                if (engine != null) {
                    Iterator<ScanEngineListener> itTask = engine.tasks.keySet()
                            .iterator();
                    while (itTask.hasNext()) {
                        ScanEngineListener listener = itTask.next();
                        // Tasks still marked running stay, including ones cancelled mid-scan,
                        // since onCancelled leaves running set.
                        if (!engine.tasks.get(listener).running) {
                            engine.tasks.remove(listener);
                        }
                    }
                }
            }
        }
    }

    /**
     * One scan run. The constructor and onPreExecute run on the UI thread and doInBackground walks
     * the targets on a worker thread. Each result goes through publish to onProgressUpdate, which
     * notifies the listener and logs detections. found counts detections for the closing log
     * event, while progress and total give the percentage.
     */
    private class ScanTask extends AsyncTask<Integer, ScanEvent, Long> {
        private ScanEngineListener callback;

        private int type = -1;
        private int total;
        private int found = 0;
        private int progress;
        private boolean running = false;
        private Context context;
        private final PackageManager packageManager;
        private ArrayList<String> targets;
        /**
         * Set by markCancelled and reset in onPreExecute; the scan loops read it before each
         * target.
         */
        private boolean cancelled;

        public ScanTask(ScanEngineListener listener, int type) {
            this.running = true;

            context = getContext();
            packageManager = context.getPackageManager();
            this.type = type;
            this.callback = listener;

            this.targets = null;
            // The engine-wide ApkScanner is initialised again for every new task.
            apkScanner.init();
        }

        /**
         * After the scan it pauses 3 ms; an interrupt only cuts the pause short. For example, 300
         * apps spend at least 0.9 s in these pauses.
         */
        private String scanInstalledApp(ApplicationInfo app) {
            String diagnosis = apkScanner.scanApp(app);
            try {
                Thread.sleep(3L);
            } catch (InterruptedException ignored) {
            }
            return diagnosis;
        }

        private String scanFile(File file) {
            return scanPath(file.getAbsolutePath());
        }

        /**
         * The duplicate-entry check runs first, and an exception there counts as no finding. Only
         * when it yields null or an empty string does the ApkScanner package scan decide. A null
         * result means clean, and the 100 ms pause makes 50 files take at least 5 s.
         */
        private String scanPath(String path) {
            String diagnosis = null;
            try {
                diagnosis = fileScanner.hasDuplicateEntries(path);
            } catch (Exception ignored) {
            }
            if (TextUtils.isEmpty(diagnosis))
                diagnosis = apkScanner.scanPackage(path);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
            return diagnosis;
        }

        /**
         * Numbers events 1..total in order: with total 4, events carry index 1, 2, 3 and 4, which
         * onProgressUpdate turns into 25, 50, 75 and 100 percent.
         */
        private void publish(ScanEvent event) {
            progress++;
            event.total = getTotal();
            event.index = progress;
            publishProgress(event);
        }

        /**
         * Returns the absolute paths of files whose lowercased name ends in .apk, so Game.APK
         * matches. listFiles serves only as a visitor: its filter collects matches and recurses
         * into directories, and the array it returns is ignored, so a directory that cannot be
         * listed contributes nothing.
         */
        private ArrayList<String> collectApks(File dir, int depth) {
            final ArrayList<String> apks = new ArrayList<String>();
            dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    if ((file.exists())
                            && (file.isFile())
                            && file.getName()
                            .toLowerCase(Locale.getDefault())
                            .endsWith(".apk")) {
                        apks.add(file.getAbsolutePath());
                        return true;
                    }
                    if ((file.isDirectory()) && (file.exists())) {
                        ArrayList<String> subApks = collectApks(file,
                                depth + 1);
                        apks.addAll(subApks);
                    }
                    return false;
                }
            });
            return apks;
        }

        /**
         * A not-found app result with an empty target, used when a listed package name is empty or
         * not installed.
         */
        private ScanEvent emptyResult() {
            return buildAppResult(false, null, null);
        }

        /**
         * found selects kind 8192 with status 1 and the diagnosis, otherwise kind 8193 with status
         * -1 and no diagnosis. Type 1 marks an app entry, whose target is the package name, or
         * empty for a null app.
         */
        private ScanEvent buildAppResult(boolean found, String diagnosis,
                ApplicationInfo app) {
            ScanEvent event = new ScanEvent();
            ScanEntry entry = new ScanEntry();
            entry.target = app != null ? app.packageName : "";
            entry.type = 1;
            if (found) {
                event.kind = 8192;
                entry.status = 1;
                entry.diagnosis = diagnosis;
            } else {
                event.kind = 8193;
                entry.status = -1;
                entry.diagnosis = null;
            }
            event.entries.add(entry);
            return event;
        }

        /**
         * Same layout as buildAppResult, but with type 2 and the file path as target.
         */
        private ScanEvent buildFileResult(boolean found, String diagnosis,
                                          String target) {
            ScanEvent event = new ScanEvent();
            ScanEntry entry = new ScanEntry();
            entry.target = target;
            entry.type = 2;
            if (found) {
                event.kind = 8192;
                entry.status = 1;
                entry.diagnosis = diagnosis;
            } else {
                event.kind = 8193;
                entry.status = -1;
                entry.diagnosis = null;
            }
            event.entries.add(entry);
            return event;
        }

        /**
         * Copies the list, so later changes by the caller do not reach the running scan.
         */
        private void setTargets(ArrayList<String> targets) {
            this.targets = new ArrayList<String>();
            this.targets.addAll(targets);
        }

        /**
         * Apps first, then storage. Each phase resets progress and sets its own total, so the
         * reported percentage climbs to 100 twice, and scanStorage returns at once if a cancel
         * arrived during the app phase.
         */
        private void runFullScan() {
            scanInstalledApps();
            scanStorage();
        }

        /**
         * Any non-null diagnosis counts as a detection, even an empty string.
         */
        private ScanEvent scanFileResult(File file) {
            String diagnosis = scanFile(file);
            boolean infected = false;
            if (diagnosis != null) {
                found++;
                infected = true;
            }
            return buildFileResult(infected, diagnosis,
                    file.getAbsolutePath());
        }

        /**
         * Looks the name up and scans it as an installed app; an unknown name still yields a
         * not-found event, so progress advances.
         */
        private ScanEvent scanPackage(String packageName) {
            if (TextUtils.isEmpty(packageName)) {
                return emptyResult();
            }
            try {
                return scanAppResult(packageManager.getApplicationInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                return emptyResult();
            }
        }

        /**
         * Produces no events unless storage state is 3 and the external storage path names an
         * existing directory. APKs are collected before total is set, so the percentage is correct
         * from the first file.
         */
        private void scanStorage() {
            if (cancelled) {
                return;
            }
            int storageState = IntentUtils.getStorageState();
            if (storageState != 3) {
                return;
            }
            String rootPath = IntentUtils.getExternalStoragePath();
            if (rootPath == null) {
                return;
            }
            File rootDir = new File(rootPath);
            if (!rootDir.isDirectory()) {
                return;
            }
            progress = 0;
            ArrayList<String> apks = collectApks(rootDir, 0);
            setTotal(apks.size());
            for (String path : apks) {
                if (cancelled) {
                    return;
                }
                publish(scanFileResult(new File(path)));
            }
        }

        /**
         * Relies on the list onPreExecute loaded; a cancel stops before the next app, leaving the
         * rest unreported.
         */
        private void scanInstalledApps() {
            setTotal(installedApps.size());
            progress = 0;
            for (ApplicationInfo app : installedApps) {
                if (cancelled) {
                    return;
                }
                ScanEvent event = scanAppResult(app);
                publish(event);
            }
        }

        /**
         * A null or empty list produces no events; otherwise every name yields one event, found or
         * not.
         */
        private void scanList(ArrayList<String> targets) {
            if (targets == null || targets.isEmpty()) {
                return;
            }
            setTotal(targets.size());
            progress = 0;
            for (String packageName : targets) {
                if (cancelled) {
                    return;
                }
                ScanEvent event = scanPackage(packageName);
                publish(event);
            }
        }

        /**
         * Apps that AppNameResolver judges system apps are not scanned and are reported clean, yet
         * still count toward progress.
         */
        private ScanEvent scanAppResult(ApplicationInfo app) {
            boolean infected = false;
            String diagnosis = null;
            if (!AppNameResolver.isSystemApp(app)) {
                diagnosis = scanInstalledApp(app);
                if (diagnosis != null) {
                    found++;
                    infected = true;
                }
            }

            return buildAppResult(infected, diagnosis, app);
        }

        /**
         * Only calls super; removeTask calls it directly.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        /**
         * Dispatches on the task type; an unknown type scans nothing, and the returned null is not
         * used.
         */
        @Override
        protected Long doInBackground(Integer... params) {
            switch (type) {
                case ScanEngine.SCAN_TYPE_FULL:
                    runFullScan();
                    break;
                case ScanEngine.SCAN_TYPE_STORAGE:
                    scanStorage();
                    break;
                case ScanEngine.SCAN_TYPE_INSTALLED:
                    scanInstalledApps();
                    break;
                case ScanEngine.SCAN_TYPE_LIST:
                    scanList(this.targets);
                    break;
            }

            return null;
        }

        public void markCancelled() {
            this.cancelled = true;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getTotal() {
            return total;
        }

        /**
         * Runs on the UI thread only for a scan that was not cancelled. It clears running before
         * sending 4096, so CleanupHandler also removes this task's entry. It logs event 8003 with
         * the detection count.
         */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            running = false;
            if (logger != null)
                logger.logEvent(8003, String.valueOf(found));
            callback.onScanFinished();
            cleanupHandler.sendEmptyMessage(4096);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel. It logs 8002 with the
         * count reached so far and sends no cleanup message.
         */
        protected void onCancelled() {
            super.onCancelled();
            if (logger != null)
                logger.logEvent(8002, String.valueOf(found));
            callback.onScanCancelled();
            markCancelled();
        }

        /**
         * Runs before doInBackground, on the thread that started the task. It resets cancelled and
         * found for this run, sets the engine's shared logger, logs 8001 with the scan type, and
         * loads installed apps before the worker reads them.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cancelled = false;
            found = 0;

            logger = ScanLogger.getInstance(context);

            logger.logEvent(8001, String.valueOf(type));

            installedApps = packageManager.getInstalledApplications(0);

            callback.onScanStarted();
        }

        /**
         * Turns index and total into a percentage, e.g. index 3 of 12 gives 25. Only the first
         * event and its first entry are used.
         */
        @Override
        protected void onProgressUpdate(ScanEvent... values) {
            super.onProgressUpdate(values);

            callback.onScanProgress(values[0].index * 100 / values[0].total,
                    values[0]);

            boolean detected = values[0].kind == 8192;

            if (detected) {

                logger.addRecord(values[0].entries.get(0).target, "",
                        values[0].entries.get(0).diagnosis,
                        values[0].entries.get(0).type, 1);

                // A detection entry is added only when none exists yet for the target, so a rescan
                // adds another log record but no duplicate detection.
                if (logger.getDetectionCount(values[0].entries.get(0).target) == 0) {

                    logger.addDetection( values[0].entries.get(0).target, values[0].entries.get(0).diagnosis, values[0].entries.get(0).type);
                }
            }
        }
    }
}

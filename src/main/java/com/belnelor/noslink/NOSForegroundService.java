/*
 * Runs as a foreground service that works through a queue of integer job codes one at a time: 145
 * pattern update, 146 full scan of installed apps, 148 realtime scan of newly added packages.
 * processNextMessage reads the head of pendingMessages, sets busy and starts that job, either
 * directly or by posting a ServiceMessage to ServiceHandler. When a job ends, its code is removed
 * from the queue and WORK_FINISHED clears busy and starts the next head. A package receiver queues
 * 148 on installs, and threats found by scans raise a heads-up notification and a repeating alarm
 * that sends cmd 147 back to this service to open the result screen.
 */
package com.belnelor.noslink;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.belnelor.engine.ScanEngine;
import com.belnelor.engine.ScanEngineListener;
import com.belnelor.engine.ScanEvent;
import com.belnelor.noslink.binding.BindingService;
import com.belnelor.noslink.intro.IntroImageActivity;
import com.belnelor.noslink.realtimescan.UnInstallActivity;
import com.belnelor.noslink.scan.ScanResultActivity;
import com.belnelor.noslink.scan.ScanResultListService;

import app.update.UpdateCallback;
import app.update.UpdateManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import app.util.AppNameResolver;
import app.util.IntentUtils;

import m1.ScanLogger;
import m1.ScanNotifier;

import session.WebCommandSession;

import av.scan.PatternDatabase;

/**
 * NotificationChannel and the channel-based Notification.Builder used below need API 26.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NOSForegroundService extends Service {
    /**
     * Set in onCreate and cleared at the end of onDestroy; the static helpers return early while
     * it is null.
     */
    private static Service instance = null;
    /**
     * ServiceHandler drops every message while this is false.
     */
    private static boolean running;

    private ServiceHandler handler;
    /**
     * Job codes in run order; index 0 is the job being run. Each add is guarded by a contains
     * check, so a code appears at most once.
     */
    private ArrayList<Integer> pendingMessages;
    /**
     * While true, processNextMessage returns at once, so only one job runs at a time.
     */
    private boolean busy = false;
    /**
     * Names of newly installed packages waiting for the realtime scan. It is kept free of
     * duplicates, and the names a scan took are removed when that scan finishes.
     */
    private ArrayList<String> addedPackages = new ArrayList<>();

    /**
     * Kept so onDestroy can cancel the update started with this same listener.
     */
    private UpdateManager updateManager;
    private UpdateCallback updateListener;
    /**
     * Set only by the full scan; the realtime scan uses a local engine and listener, so isRunning
     * and cancelTask here see only the full scan.
     */
    private ScanEngine scanEngine;
    private ScanEngineListener scanEngineListener;

    WebCommandSession webSession;

    /**
     * Each code equals the constant's position, because handleMessage maps msg.what back through
     * values()[what]; for example 4 gives values()[4], FINISH_SCANNER.
     */
    private enum ServiceMessage {
        WORK_FINISHED(0),
        START_UPDATE(1),
        FINISH_UPDATE(2),
        START_SCANNER(3),
        FINISH_SCANNER(4);

        private int code;

        ServiceMessage(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public class UpdateListener implements UpdateCallback {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int i, String s) {
        }

        @Override
        public void onResult(boolean success, UpdateManager.UpdateResult updateResult) {
            if (success) {
                // queue a full scan after a successful update
                if (!pendingMessages.contains(146)) {
                    pendingMessages.add(146);
                }
            }

            if (null != handler)
                handler.sendEmptyMessage(ServiceMessage.FINISH_UPDATE.getCode());
        }

        @Override
        public void onMessage(boolean success, String msg) {
        }
    }

    public class ScanListener implements ScanEngineListener {
        /**
         * Reset when each scan starts and raised once per malware event, so it counts threats of
         * the latest full scan only.
         */
        private int threatCount;

        @Override
        public void onScanStarted() {
            threatCount = 0;
        }

        @Override
        public void onScanFinished() {
            if (null != handler)
                handler.sendEmptyMessage(ServiceMessage.FINISH_SCANNER.getCode());

            if (threatCount > 0) {
                ScanNotifier.showHeadUpNotification(getApplicationContext());
                scheduleAlarm();

                Intent resultListIntent = new Intent(NOSForegroundService.this, ScanResultListService.class);
                startService(resultListIntent);
            }
        }

        @Override
        public void onScanCancelled() {
        }

        @Override
        public void onScanProgress(int total, ScanEvent event) {
            // 8192: malware detected
            if (8192 == event.kind) {
                threatCount++;
            }
        }
    }

    private static class ServiceHandler extends Handler {
        WeakReference<NOSForegroundService> serviceRef;

        ServiceHandler(NOSForegroundService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // A weak reference, so pending messages do not keep the service alive after it is
            // gone.
            final NOSForegroundService service = serviceRef.get();

            if (!isRunning())
                return;

            switch (ServiceMessage.values()[msg.what]) {
                case WORK_FINISHED:
                    service.busy = false;
                    service.processNextMessage();
                    break;

                case START_UPDATE:
                    service.startUpdate();
                    break;

                case FINISH_UPDATE:
                    // Only the first 145 is removed; WORK_FINISHED then clears busy and starts the
                    // next queued job.
                    if (service.pendingMessages.contains(145)) {
                        int target = service.pendingMessages.indexOf(145);
                        service.pendingMessages.remove(target);
                    }

                    if (null != service.handler)
                        service.handler.sendEmptyMessage(ServiceMessage.WORK_FINISHED.getCode());

                    break;

                case START_SCANNER:
                    service.startScanner();
                    break;

                case FINISH_SCANNER:
                    if (service.pendingMessages.contains(146)) {
                        int target = service.pendingMessages.indexOf(146);
                        service.pendingMessages.remove(target);
                    }

                    if (null != service.handler)
                        service.handler.sendEmptyMessage(ServiceMessage.WORK_FINISHED.getCode());

                    break;
            }
        }
    }

    /**
     * Called on every onStartCommand; the null check keeps it to one registration. The "package"
     * data scheme is needed because package broadcasts carry a package: URI, whose scheme-specific
     * part is the package name.
     */
    private void registerPackageReceiver(Context context) {
        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addDataScheme("package");

        if (null == packageReceiver) {
            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (null == intent)
                        return;

                    String packageName = intent.getData().getSchemeSpecificPart();
                    String action = intent.getAction();

                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        if (!addedPackages.contains(packageName))
                            addedPackages.add(packageName);

                        // queue a realtime scan of the added packages
                        if (!pendingMessages.contains(148)) {
                            pendingMessages.add(148);
                        }

                        // While another job runs, the 148 entry just waits; it is reached after
                        // that job's WORK_FINISHED.
                        if (!busy)
                            processNextMessage();
                    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                        // Shows the result screen if the scan log has entries; otherwise cancels
                        // the result notification and the alarm.
                        launchScanResult();
                    }
                }
            };
            context.registerReceiver(packageReceiver, pkgFilter);
        }
    }

    private BroadcastReceiver packageReceiver;

    private void unregisterPackageReceiver(Context context) {
        if (null != packageReceiver)
            context.unregisterReceiver(packageReceiver);

        // Cleared after unregistering so a later registerPackageReceiver builds and registers a
        // new receiver.
        packageReceiver = null;
    }

    /**
     * Static so RequestPermissionActivity can re-post the notification once permission is granted.
     * Each call posts with the same channel id and notification id, so it replaces the existing
     * notification.
     */
    public static void startForegroundNotification() {
        if (null == instance)
            return;
        NotificationManager notificationManager = (NotificationManager) instance.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                "belnelor.noslink",
                instance.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(instance.getString(R.string.notification_run_service));
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(instance.getApplicationContext(), "belnelor.noslink");
        Intent statusIntent = new Intent(instance, IntroImageActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before this one is made.
        PendingIntent pendingIntent = IntentUtils.createActivityPendingIntent(instance, 0, statusIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setColor(Color.parseColor("#d67424"));
        builder.setSmallIcon(instance.getResources().getIdentifier("icon", "drawable", instance.getPackageName()));
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setTicker(instance.getString(R.string.notification_run_service));
        builder.setContentText(instance.getString(R.string.notification_run_service));
        builder.setContentIntent(pendingIntent);
        instance.startForeground(493840, builder.build());
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Does nothing when no service instance is alive.
     */
    public static void stopNoslinkService(Context context) {
        if (null == instance)
            return;
        Intent serviceIntent = new Intent(context.getApplicationContext(), NOSForegroundService.class);
        context.stopService(serviceIntent);
    }

    /**
     * 패턴 업데이트(145) 후 전체 검사(146)를 대기열에 추가한다.
     */
    private void initMessages() {
        // The handler is built once, while the queue is replaced by a fresh list each time this
        // runs.
        if (null == handler) {
            handler = new ServiceHandler(this);
        }
        pendingMessages = new ArrayList<>();
        pendingMessages.add(145);
        pendingMessages.add(146);
    }

    /**
     * The head is read but not removed here; each job removes its own code when it finishes or
     * fails.
     */
    private void processNextMessage() {
        if (busy) {
            return;
        }

        if (pendingMessages.isEmpty()) {
            busy = false;
            return;
        }

        int action = pendingMessages.get(0);
        switch (action) {
            case 145: // update
                busy = true;
                if (null != handler) {
                    handler.sendEmptyMessage(ServiceMessage.START_UPDATE.getCode());
                }
                break;

            case 146: // full scan
                // If the pattern database is not open, 146 is dropped and WORK_FINISHED moves the
                // queue on. If a full scan with the same listener is already running, busy is set
                // without a new start, and that scan's FINISH_SCANNER ends the job.
                if (isPatternDatabaseOpen(NOSForegroundService.this)) {
                    busy = true;
                    if (scanEngine == null || !scanEngine.isRunning(scanEngineListener)) {
                        if (null != handler)
                            handler.sendEmptyMessage(ServiceMessage.START_SCANNER.getCode());
                    }
                } else {
                    if (pendingMessages.contains(146)) {
                        int target = pendingMessages.indexOf(146);
                        pendingMessages.remove(target);
                    }
                    if (null != handler)
                        handler.sendEmptyMessage(ServiceMessage.WORK_FINISHED.getCode());
                }
                break;
            // Started directly rather than through the handler; its own listener clears busy when
            // it finishes.
            case 148: { // realtime scan of added packages
                busy = true;
                startRealtimeScan();
            }
            break;
        }
    }

    private void startRealtimeScan() {
        try {
            ScanEngine.init(getApplicationContext());
            ScanEngine scanEngine = ScanEngine.getInstance();
            // Copy taken before the scan, so onScanFinished removes only the names this scan
            // covered.
            final ArrayList<String> scanned = new ArrayList<>(addedPackages);
            scanEngine.restart(new ScanEngineListener() {
                @Override
                public void onScanStarted() {}

                @Override
                public void onScanProgress(int i, ScanEvent scanEvent) {
                    if (8192 == scanEvent.kind) {
                        // Only the first entry's target and diagnosis are used; an empty target
                        // shows nothing.
                        String packageName = scanEvent.entries.get(0).target;

                        if (!TextUtils.isEmpty(packageName)) {
                            ScanNotifier.showHeadUpNotification(getApplicationContext());

                            Intent realtimeIntent = new Intent(NOSForegroundService.this, UnInstallActivity.class);
                            // NEW_TASK is required to start an activity from a service context;
                            // MULTIPLE_TASK lets each detection open in its own task.
                            realtimeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            realtimeIntent.putExtra("packageName", packageName);
                            realtimeIntent.putExtra("appName", AppNameResolver.getAppLabel(instance, packageName));
                            realtimeIntent.putExtra("diagName", scanEvent.entries.get(0).diagnosis);
                            getApplicationContext().startActivity(realtimeIntent);

                            scheduleAlarm();
                        }
                    }
                }

                @Override
                public void onScanCancelled() {}

                @Override
                public void onScanFinished() {
                    // Drops the 148 entry, then clears busy and advances the queue. Packages added
                    // while this scan ran were not in it: they stay and get a new 148 entry.
                    if (pendingMessages.contains(148)) {
                        int target = pendingMessages.indexOf(148);
                        pendingMessages.remove(target);
                    }
                    addedPackages.removeAll(scanned);
                    if (!addedPackages.isEmpty()) {
                        pendingMessages.add(148);
                    }
                    busy = false;
                    processNextMessage();
                }
            }, ScanEngine.SCAN_TYPE_LIST
                    , addedPackages, true);
        } catch (Exception e) {
            e.printStackTrace();
            // A scan that cannot start drops its 148 entry, so the queue moves on.
            if (pendingMessages.contains(148)) {
                pendingMessages.remove(pendingMessages.indexOf(148));
            }
            if (null != handler)
                handler.sendEmptyMessage(ServiceMessage.WORK_FINISHED.getCode());
        }
    }

    /**
     * A failure to start posts FINISH_SCANNER, which removes 146 and moves the queue on just as a
     * finished scan does.
     */
    private void startScanner() {
        try {
            ScanEngine.init(getApplicationContext());
            scanEngine = ScanEngine.getInstance();
            scanEngineListener = new ScanListener();
            scanEngine.restart(scanEngineListener, ScanEngine.SCAN_TYPE_INSTALLED
                    , null, false);
        } catch (Exception e) {
            if (null != handler)
                handler.sendEmptyMessage(ServiceMessage.FINISH_SCANNER.getCode());
        }
    }

    private void startUpdate() {
        // Without a network, FINISH_UPDATE is posted directly, so 145 is dropped and no extra 146
        // is queued.
        if (IntentUtils.isAnyNetworkConnected(this)) {
            updateListener = new UpdateListener();
            updateManager = UpdateManager.getInstance(this);
            updateManager.checkForUpdate(updateListener);
        } else { // no network
            if (null != handler)
                handler.sendEmptyMessage(ServiceMessage.FINISH_UPDATE.getCode());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before startForegroundNotification, which returns at once while instance is null.
        instance = this;
        running = true;
        initMessages();
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service after killing it; the
        // service then stops itself.
        if (null == intent) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Also runs when the alarm delivers cmd 147.
        registerPackageReceiver(this);

        if (intent.getBooleanExtra("callWebCommand", false)) {
            initWebCommand();
        }
        startForegroundNotification();

        // cmd 147: 알람에서 호출됨, 검사 결과 화면 표시
        int cmd = intent.getIntExtra("cmd", -1);
        if (147 == cmd) {
            launchScanResult();
        } else {
            // If a job is already running, busy makes this return without starting anything.
            processNextMessage();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Returns true when the scan log has entries and the result screen was opened. An empty log
     * instead cancels notification 5 and the alarm, which ends the repeating reminder.
     */
    private boolean launchScanResult() {
        if (null == instance)
            return false;

        if (!(log.ScanLogger.getInstance(instance).getAll().isEmpty())) {
            ScanNotifier.showHeadUpNotification(getApplicationContext());

            Intent scanListIntent = new Intent(instance, ScanResultActivity.class);
            scanListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            instance.startActivity(scanListIntent);

            return true;
        }

        ScanLogger.cancelNotification(getApplicationContext(), 5);
        cancelAlarm();

        return false;
    }

    @Override
    public void onDestroy() {
        // The notification and receiver are always removed; everything below runs only when
        // BindingService.isUnbound() returns true, and otherwise running and instance stay set.
        super.onDestroy();
        ScanLogger.cancelNotification(getApplicationContext(), 5);

        unregisterPackageReceiver(this);

        if (!BindingService.isUnbound())
            return;

        if (null != updateManager && updateManager.isUpdating(updateListener))
            updateManager.cancelUpdate(updateListener);

        if (null != scanEngine && scanEngine.isRunning(scanEngineListener))
            scanEngine.cancelTask(scanEngineListener);

        cancelAlarm();

        // Drops every queued handler message, so no job starts after teardown.
        if (null != handler)
            handler.removeCallbacksAndMessages(null);

        if (null != webSession)
            webSession.disconnect();

        running = false;
        // DETACH leaves the notification shown but no longer tied to the service.
        stopForeground(STOP_FOREGROUND_DETACH);
        instance = null;
    }

    private boolean isPatternDatabaseOpen(Context context) {
        return PatternDatabase.getInstance(this).isOpen();
    }

    private void initWebCommand() {
        webSession = WebCommandSession.getInstance(getApplicationContext());
        if (!webSession.isConnected())
            webSession.connect();
    }

    /**
     * Repeats every 60000 ms from 60 s after now; for a call at time t it fires at t+60 s, t+120 s
     * and so on. AlarmManager.RTC does not wake the device. Another call with the same
     * PendingIntent replaces the earlier alarm.
     */
    public void scheduleAlarm() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        long manyThreatInterval = 60000L;
        Intent callMeIntent = new Intent(getApplicationContext(), NOSForegroundService.class);
        callMeIntent.putExtra("cmd", 147);
        PendingIntent pendingIntent = IntentUtils.createServicePendingIntent(this, 1158, callMeIntent
                , 0);
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + manyThreatInterval
                , manyThreatInterval, pendingIntent);
    }

    /**
     * The intent has no cmd extra, but PendingIntent matching ignores extras, so request code 1158
     * and the same component find the alarm's intent. FLAG_NO_CREATE returns null when none
     * exists, and then nothing is cancelled.
     */
    public void cancelAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent callMeIntent = new Intent(getApplicationContext(), NOSForegroundService.class);
        PendingIntent intent = IntentUtils.createServicePendingIntent(this, 1158, callMeIntent
                , PendingIntent.FLAG_NO_CREATE);
        if (null != intent)
            alarmMgr.cancel(intent);
    }
}

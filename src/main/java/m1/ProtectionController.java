/*
 * Starts and stops the protection service and refreshes the bundled scan databases before a start.
 * startGuard checks that no web command session is active, installs or replaces database and
 * config files from assets, then starts the foreground service, falling back to a repeating alarm
 * when the platform refuses. shutdownProtection runs only when the binding service reports unbound
 * and no session is active. It then stops the service, clears a notification, resets the scan
 * engine option, closes an open scan result screen and empties the cache directory.
 */
package m1;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belnelor.engine.ScanEngine;
import com.belnelor.noslink.NOSForegroundService;
import com.belnelor.noslink.binding.BindingService;
import com.belnelor.noslink.scan.ScanResultActivity;
import com.belnelor.noslink.scan.ScanResultListService;

import app.util.BackupFileHelper;
import app.util.IntentUtils;

import session.WebCommandSession;

import hash.FileDigests;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProtectionController {

    @SuppressLint("NewApi")
    public static boolean startGuard(Context context, boolean callWebCommand) {
        if(isDeviceAllowed(context)) {
            prepareDatabases(context);
            startForegroundGuard(context, callWebCommand);
            return true;
        }

        return false;
    }

    @SuppressLint("NewApi")
    public static void startForegroundGuard(final Context context,
                                            boolean callWebCommand) {
        // Below API 26 the plain NOSForegroundService is started. From 26 on,
        // NOSForegroundService is started as a foreground service.
        if(Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
            Intent startIntent = new Intent(context, NOSForegroundService.class);
            startIntent.putExtra("callWebCommand", callWebCommand);
            context.startService(startIntent);
        } else {
            try {
                Intent startIntent = new Intent(context, NOSForegroundService.class);
                startIntent.putExtra("callWebCommand", callWebCommand);
                context.startForegroundService(startIntent);
            } catch (IllegalStateException e) {
                AlarmHelper.startRepeatingAlarm(context, callWebCommand);
            }
        }
    }

    public static boolean ensureServiceRunning(Context context) {
        List<String> names = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> list = ((ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE);
        if(list != null) {
            for(ActivityManager.RunningServiceInfo info : list) {
                names.add(info.service.getClassName());
            }
        }

        boolean serviceRunning = names.contains(BindingService.class.getName());

        Context appContext = context.getApplicationContext();
        // When BindingService is not running, the result is true whatever shutdownProtection does.
        // Otherwise the result is whether shutdown ran.
        if(serviceRunning == false) {
            ProtectionController.shutdownProtection(appContext);
            return true;
        } else {
            return ProtectionController.shutdownProtection(appContext);
        }
    }

    private static void clearCacheFiles(Context context, File dir) {
        if(dir == null) {
            dir = context.getCacheDir();
        }
        if(dir == null) {
            return;
        }

        File[] list = dir.listFiles();
        // Subdirectories are emptied but left in place. If listFiles returns null, the loop throws
        // NullPointerException, which the catch absorbs, so an unreadable directory is skipped.
        try {
            for (int i = 0; i < list.length; i++) {
                if(list[i].isDirectory()) {
                    clearCacheFiles(context, list[i]);
                } else {
                    list[i].delete();
                }

            }
        } catch (Exception e) {
        }
    }

    private static void finishScanResultActivity() {
        ScanResultActivity scanActivity = (ScanResultActivity) ScanResultActivity.instance;
        if(scanActivity != null) {
            scanActivity.finish();
        }
    }

    public static boolean isUnbound() {
        return BindingService.isUnbound();
    }

    public static boolean canStartProtection(Context context) {
        return isUnbound() && isDeviceAllowed(context);
    }

    public static boolean isDeviceAllowed(Context context) {
        return WebCommandSession.isActive() == false;
    }

    public static boolean isScanScreenVisible() {
        ScanResultActivity scanActivity = (ScanResultActivity) ScanResultActivity.instance;
        ScanResultListService resultService = (ScanResultListService) ScanResultListService.instance;
        return scanActivity != null || resultService != null;
    }

    public static boolean shutdownProtection(Context context) {
        // While the binding service is not unbound or a web command session is active, nothing is
        // stopped and false is returned.
        if(canStartProtection(context)) {
            if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
                if(NOSForegroundService.isRunning()) {
                    NOSForegroundService.stopNoslinkService(context);
                }
            } else {
                if (NOSForegroundService.isRunning()) {
                    NOSForegroundService.stopNoslinkService(context);
                }
            }
            // State 2 makes ScanLogger cancel notification 4097.
            ScanLogger.cancelNotification(context, 2);

            ScanEngine.setDefaultOption(context, false);

            finishScanResultActivity();
            clearCacheFiles(context, null);

            return true;
        }
        return false;
    }

    private static void prepareDatabases(Context context) {
        File dbFile = context.getDatabasePath("mobptn.db");
        File dbJournalFile = context.getDatabasePath("mobptn.db-journal");
        File xmlFile = context.getFileStreamPath("zix_config.xml");
        File zixCommonDB = context.getDatabasePath("zix_common.db");
        File zixCommonDBJournal = context.getDatabasePath("zix_common.db-journal");
        File backupFile = context.getFileStreamPath("mobptn_backup.db");
        File updateListFile = context.getFileStreamPath("updatelist.txt");

        /**
         * Delete trash files if any.
         */
        BackupFileHelper.deleteFileIfExists(backupFile);
        BackupFileHelper.deleteFileIfExists(updateListFile);

        /**
         * If MobPTN database and its config file exist, check their update status.
         * Need to replace if they are damaged or not up-to-date.
         */
        if ((xmlFile.exists()) && (dbFile.exists())) {
            List<String> config = IntentUtils.readXmlStrings(xmlFile);
            String hash = FileDigests.sha256(dbFile);

            /**
             * Case 1) damaged
             * Current hash and hash in the config are different.
             */
            if (hash.equals(config.get(1)) == false) {
                ;

            } else {
                /**
                 * Case 2) not up-to-date
                 * Current DB version is lower than assets DB version.
                 */
                File assetConfig = context.getFileStreamPath("assets_config.xml");
                try {
                    IntentUtils.copyAssetToFile(context, "assets_config.xml", assetConfig);
                } catch (IOException e) {

                }
                List<String> assetConfigXML = IntentUtils.readXmlStrings(assetConfig);
                // Example: installed version 3 and bundled version 5 gives 3 < 5, so the files are
                // replaced. Versions 5 and 5 keep them.
                if (Integer.parseInt(config.get(0)) < Integer.parseInt(assetConfigXML.get(0))) {
                    // Outdated: fall through and replace with the bundled assets.
                } else {
                    /**
                     * Current DB version is not lower than its assets DB version.
                     */
                    BackupFileHelper.deleteFileIfExists(assetConfig);
                    return;
                }
            }
        }

        // Old databases, the config and the journals are removed first, so the copies below start
        // from fresh files.
        BackupFileHelper.deleteDatabaseIfExists(context, "mobptn.db");
        BackupFileHelper.deleteDatabaseIfExists(context, "zix_common.db");
        BackupFileHelper.deleteFileIfExists(xmlFile);
        BackupFileHelper.deleteFileIfExists(dbJournalFile);
        BackupFileHelper.deleteFileIfExists(zixCommonDBJournal);
        try {
            IntentUtils.copyAssetToFile(context, "assets_blobmobptn.db", dbFile);
            IntentUtils.copyAssetToFile(context, "assets_config.xml", xmlFile);

            // 위 과정에서 에러가 발생하면 Exception
            IntentUtils.copyAssetToFile(context, "assets_common.db", zixCommonDB);
            // Runs only when all three copies succeed. A failed copy skips the later copies and
            // this reset.
            IntentUtils.resetUpdateState(context);
        } catch (IOException e) { }
    }
}

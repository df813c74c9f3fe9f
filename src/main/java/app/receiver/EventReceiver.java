/*
 * Reacts to three system broadcasts. After boot it may schedule the scan-result alarm, start an
 * installed-apps scan service and show the service notification, each gated by its own setting,
 * then stores the boot time. A newly added package is handed to the anti-malware service when
 * install scanning or realtime protection is on. For a removed package, a new log record is added
 * from its first existing record.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.belnelor.engine.ScanEngine;
import com.belnelor.engine.service.IxAntiMalwareService;

import config.SettingsStore;
import log.LogRecord;
import log.ScanLogger;
import m1.AlarmHelper;
import scanservice.ScanService2;

import java.util.Iterator;
import java.util.List;

public class EventReceiver extends BroadcastReceiver {
    /**
     * True when either install scanning or realtime protection is on; it gates forwarding of newly
     * added packages.
     */
    public static boolean isProtectionActive(Context context) {
        return SettingsStore.isInstallScanEnabled(context) || SettingsStore.isRealtimeProtectionEnabled(context);
    }

    /**
     * Below Android 8.0 (API 26) both realtime protection and notifications must be on; from 8.0
     * on, realtime protection alone is enough.
     */
    public static boolean isBootScanEnabled(Context context)
    {
        if( Build.VERSION_CODES.O > Build.VERSION.SDK_INT ) {
            return SettingsStore.isRealtimeProtectionEnabled(context) && SettingsStore.isNotificationEnabled(context);
        } else {
            return SettingsStore.isRealtimeProtectionEnabled(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // Intents without an action are ignored.
        if( action == null ) {
            return;
        }

        if( Intent.ACTION_BOOT_COMPLETED.equals(action) ) {

            int infectionAction = SettingsStore.getInfectionAction(context);
            // Only infection actions 1 to 3 schedule the alarm; 0, negative values and 4 or more
            // skip it.
            if (infectionAction > 0 && infectionAction < 4)
            {
                AlarmHelper.scheduleScanResultAlarm( context );
            }

            if(SettingsStore.isScanOnBootEnabled(context)) {
                Intent serviceIntent = new Intent(context, ScanService2.class);
                // Asks the service for an installed-apps scan, using the engine's type code
                // SCAN_TYPE_INSTALLED (1282).
                serviceIntent.putExtra("calltype", ScanEngine.SCAN_TYPE_INSTALLED);
                context.startService(serviceIntent);
            }

            if( isBootScanEnabled(context)) {
                m1.ScanLogger.showRunServiceNotification(context);
            }

            // Stored after the other boot steps, as wall-clock time in milliseconds.
            SettingsStore.setLastBootTime( context, System.currentTimeMillis() );
        }

        else if( Intent.ACTION_PACKAGE_ADDED.equals(action) ) {
            if (isProtectionActive(context)) {
                Intent serviceIntent = new Intent(context, IxAntiMalwareService.class);
                // The original action and package URI are passed on, so the service sees which
                // package arrived.
                serviceIntent.setAction(action);
                serviceIntent.setData(data);
                context.startService(serviceIntent);
            }

        }

        else if (Intent.ACTION_PACKAGE_REMOVED.equals( action ) && data != null) {

            // The data URI has the form package:<name>, so the scheme-specific part is the bare
            // name, e.g. com.example.app from package:com.example.app; a removal intent without
            // data is skipped by the condition above.
            String packageName = data.getSchemeSpecificPart();

            ScanLogger logger = ScanLogger.getInstance(context);

            List<LogRecord> installedAppList = logger.getRecords();
            if( null != installedAppList ) {
                Iterator<LogRecord> it = installedAppList.iterator();

                while (it.hasNext()) {
                    final LogRecord record = it.next();
                    // Only the first record for the package is used: a new record keeps its
                    // diagnosis with the other arguments null or zero, and the loop then stops, so
                    // one removal adds at most one record.
                    if (packageName.equals(record.getPackageName())) {

                        logger.addRecord(packageName, null, record.getDiagnosis(), 0, 0);

                        break;
                    }
                }
            }
        }
    }
}

/*
 * Sets and cancels repeating one-minute AlarmManager alarms that start the foreground service or
 * the scan result list service through PendingIntents. Each cancel method rebuilds the same target
 * class and request code that its scheduler used, because a PendingIntent only matches when those
 * agree. scheduleAlarmService and scheduleScanResultAlarm return at once on API 26 and above, and
 * startRepeatingAlarm is the path used there.
 */
package m1;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belnelor.noslink.NOSForegroundService;
import com.belnelor.noslink.scan.ScanResultListService;

import app.util.IntentUtils;

import java.util.Calendar;

public class AlarmHelper {

    @TargetApi(Build.VERSION_CODES.O)
    public static void startRepeatingAlarm(final Context context,
                                           boolean callWebCommand) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Intent intent = new Intent(context, NOSForegroundService.class);
        intent.putExtra("callWebCommand", callWebCommand);
        // Request code 998 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent and replaces
        // its callWebCommand extra rather than creating a second alarm target.
        PendingIntent pendingIntent = IntentUtils.createForegroundServicePendingIntent(context, 998,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP fires first at the current time, so the service starts almost at once, then
        // every 60000 ms even while the device sleeps.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                1000 * 60,
                pendingIntent);
    }

    public static void scheduleAlarmService(final Context context) {
        // Only runs below API 26.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        Intent intent = new Intent(context.getApplicationContext(), NOSForegroundService.class);
        PendingIntent pendingIntent = IntentUtils.createServicePendingIntent(context, 0, intent, 0);
        // Plain RTC does not wake the device. The first run is 30000 ms after now, then every
        // 60000 ms.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + 30000,
                1000 * 60, pendingIntent);
    }

    public static void scheduleScanResultAlarm(final Context context) {
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();

        Intent intent = new Intent(context.getApplicationContext(), ScanResultListService.class);
        PendingIntent pendingIntent = IntentUtils.createServicePendingIntent(context, 1158,
                intent, 0);
        // The first run is 60000 ms from now, so this alarm fires 30 s after the one from
        // scheduleAlarmService when both are set together.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis() + 60000, 1000 * 60,
                pendingIntent);
    }

    /**
     * Request code 0 and the NOSForegroundService intent must match scheduleAlarmService for the
     * cancel to hit. FLAG_NO_CREATE yields null when no alarm was ever set.
     */
    public static void cancelAlarmService(final Context context){
        AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), NOSForegroundService.class);
        PendingIntent pendingIntent = IntentUtils.createServicePendingIntent(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void cancelScanResultAlarm(final Context context){
        AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(
                Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), ScanResultListService.class);
        // Request code 1158 matches scheduleScanResultAlarm, and FLAG_NO_CREATE keeps the cancel
        // from creating a new PendingIntent.
        PendingIntent pendingIntent = IntentUtils.createServicePendingIntent(context, 1158,
                intent, PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }
}

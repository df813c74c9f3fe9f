/*
 * Opens the system screen that asks the user to exempt this package from battery optimization.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PowerUtils {
    public static void requestBatteryOptimizationExemption(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets the call start the activity from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

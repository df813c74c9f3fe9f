/*
 * Reports whether the app currently holds the runtime permission to post notifications, by asking
 * ContextCompat for its grant state.
 */
package m1;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {
    public static boolean hasNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

}

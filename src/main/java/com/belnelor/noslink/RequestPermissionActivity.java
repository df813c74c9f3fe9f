/*
 * Asks for the notification permission on creation, and when the answer comes it shows a toast if
 * the permission is still missing, or re-posts the foreground notification if the service is
 * running, then closes itself.
 */
package com.belnelor.noslink;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RequestPermissionActivity extends Activity {

    private void requestNotificationPermission() {
        String[] permissions = { Manifest.permission.POST_NOTIFICATIONS };
        // Request code 0 is the value onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        requestNotificationPermission();
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0) {
            // Checks the current permission state rather than grantResults.
            if (ContextCompat.checkSelfPermission(this
                    , Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.request_permission_toast, Toast.LENGTH_SHORT).show();
            } else if (NOSForegroundService.isRunning()) {
                NOSForegroundService.startForegroundNotification();
            }
            // Closes the activity whether the permission was granted or not.
            finish();
        }
    }
}

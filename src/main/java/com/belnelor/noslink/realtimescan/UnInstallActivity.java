/*
 * Asks the user whether to remove an app flagged as malware, in a confirm dialog over a titleless
 * window. The app name from the launch extras goes into the dialog text; on remove, the package
 * name extra is passed to the uninstaller. Either button dismisses the dialog and closes the
 * activity without a transition.
 */
package com.belnelor.noslink.realtimescan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.belnelor.noslink.R;

import app.util.AppNameResolver;
import app.util.ViewCleaner;

import m1.ConfirmDialog;

public class UnInstallActivity extends Activity {

    private ConfirmDialog dialog;

    /**
     * Extra keys read from the launch intent, in onCreate and again in onRemove.
     */
    public final String packageNameKey = "packageName";
    public final String appNameKey = "appName";

    @TargetApi(Build.VERSION_CODES.ECLAIR)
	private void closeActivity() {
		finish();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			// Zero animations make the activity disappear without an exit transition.
			overridePendingTransition(0, 0);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes before any dialog
        // exists.
        if (extras == null) {
            closeActivity();
            return;
        }
        String appName = extras.getString(appNameKey);

        this.dialog = new ConfirmDialog(this, new UninstallDialogCallback());
        // A transparent window background leaves only the dialog's own layout visible.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.setTitleText(getString(R.string.dialog_title_find_malware));
        this.dialog.setContentText(appName + getString(R.string.dialog_contents_ismalware));
        // Outside touches do not dismiss it, so the dialog ends only through its two buttons.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }

    @Override
    protected void onDestroy() {
        ViewCleaner.clean(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public class UninstallDialogCallback implements ConfirmDialog.ConfirmListener {

        @Override
        public void onCancel() {
            dialog.dismiss();
            closeActivity();
        }

        @Override
        public void onRemove() {
            // Extras are read again here; if they are absent no uninstall starts, but the dialog
            // still closes.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String packageName = extras.getString(packageNameKey);
                AppNameResolver.uninstallPackage(UnInstallActivity.this, packageName);
            }

            dialog.dismiss();
            closeActivity();
        }
    }
}

/*
 * Lists logged scan findings and lets the user remove them, with a guard flag so only one confirm
 * dialog or delete-all run is pending at a time. The list comes from the scan log and is pruned of
 * packages no longer installed on each resume and on every package-removed broadcast; once nothing
 * is left, the activity shuts protection down and finishes. The back key opens a confirm alert
 * whose confirm button also shuts protection down before leaving.
 */
package com.belnelor.noslink.scan;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.belnelor.noslink.R;

import log.LogRecord;
import log.ScanLogger;

import f1.MalwareEntry;

import java.util.ArrayList;
import java.util.List;

import app.util.AppNameResolver;
import app.util.DeviceAdminHelper;
import app.util.ViewCleaner;

import m1.ConfirmDialog;
import m1.ProtectionController;

import n1.ResultAdapter;

public class ScanResultActivity extends ListActivity implements View.OnClickListener {

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy.
     */
    public static Activity instance = null;
    /**
     * Created on the first back key press and reused afterwards.
     */
    private BackAlertCallback keepCallback;
    private RemoveDialogCallback removeCallback;
    /**
     * Single dialog slot; each new dialog replaces the reference, and onDestroy dismisses
     * whichever one it holds.
     */
    private ConfirmDialog dialog;
    private ResultAdapter adapter;
    private String selectedPackage;
    private String detectedLabel;
    private PackageRemovedReceiver removedReceiver;
    /**
     * Current findings, reloaded from the log and pruned in place by refreshList.
     */
    private ArrayList<MalwareEntry> malwareList;
    private Button countButton;
    private Button deleteAllButton;
    /**
     * Set while a confirm dialog or a delete-all run is pending; blocks delete-all and item
     * dialogs until a callback or cancel clears it, or onResume resets it.
     */
    private boolean dialogShowing = false;

    public class BackAlertCallback implements ConfirmDialog.ConfirmListener {

        @Override
        public void onCancel() {
            dialogShowing = false;
            dialog.dismiss();
        }

        @Override
        public void onRemove() {
            dialogShowing = false;

            dialog.dismiss();

            // Confirming the back alert ends protection before the activity closes.
            ProtectionController.shutdownProtection(getApplicationContext());

            finish();
        }
    }

    public class RemoveDialogCallback implements ConfirmDialog.ConfirmListener {

        @Override
        public void onCancel() {
            dialogShowing = false;
            dialog.dismiss();
        }

        @Override
        public void onRemove() {
            // The list is not touched here; the entry goes away when the package-removed broadcast
            // makes refreshList run.
            DeviceAdminHelper.removeAdminAndUninstall(ScanResultActivity.this, selectedPackage);

            dialogShowing = false;
            dialog.dismiss();
        }
    }

    public class PackageRemovedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive while no list is loaded are ignored.
            if (malwareList == null) {
                return;
            }
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                refreshList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_delete_btn:
                if (!dialogShowing) {
                    // Each type 1 entry starts an uninstall and sets the guard; the device admin
                    // settings screen is opened for every entry, whatever its type.
                    for (MalwareEntry malware : malwareList) {
                        if (1 == malware.getType()) {
                            AppNameResolver.uninstallPackage(ScanResultActivity.this, malware.getPackageName());
                            dialogShowing = true;
                        }
                        DeviceAdminHelper.launchDeviceAdminSettings(ScanResultActivity.this, malware.getPackageName());
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        instance = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.scan_result);

        detectedLabel = getString(R.string.scanresult_text_detected_num);

        registerRemovalReceiver();

        // Created early so onDestroy and onListItemClick can call isShowing before any other
        // dialog is built.
        dialog = new ConfirmDialog(this, keepCallback);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        countButton = findViewById(R.id.tv_find_num);

        deleteAllButton = findViewById(R.id.all_delete_btn);
        deleteAllButton.setOnClickListener(this);

        // onResume runs after this, loads the list a second time and prunes it.
        reloadList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        unregisterRemovalReceiver();
        if (this.adapter != null) {
            this.adapter.release();
        }
        instance = null;
        ViewCleaner.clean(getWindow().getDecorView());
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (keepCallback == null) {
                    keepCallback = new BackAlertCallback();
                }
                dialog = new ConfirmDialog(this, keepCallback);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));

                dialog.setTitleText(getString(R.string.back_alert));
                dialog.setContentText(getString(R.string.remain_malware));
                dialog.setRemoveButtonText(getString(android.R.string.ok));
                // Cancelling with back or an outside touch bypasses the callbacks, so the guard is
                // cleared here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });

                if (null != dialog) {
                    dialogShowing = true;
                    dialog.show();
                }
                // super is not called for the back key; leaving goes through the alert's confirm
                // button.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The selection is recorded for every row, though only type 1 rows open the removal
        // dialog.
        selectedPackage = malwareList.get(position).getPackageName();
        if (1 == malwareList.get(position).getType()) {
            if (removeCallback == null) {
                removeCallback = new RemoveDialogCallback();
            }
            // Two guards: a dialog already on screen, and the flag still set by delete-all or a
            // pending dialog.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            if (!dialogShowing) {
                dialog = new ConfirmDialog(this, removeCallback);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));
                dialog.setTitleText(getString(R.string.dialog_title_find_remove));
                // The dialog text uses the package name, not the app name.
                dialog.setContentText(selectedPackage
                        + getString(R.string.dialog_contents_ismalware));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
                dialogShowing = true;
                dialog.show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reloads the list when an existing instance receives a new launch intent.
        reloadList();
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume first calls shutdownProtection; a true result skips the reload and leaves
        // the guard as it is.
        if (ProtectionController.shutdownProtection(getApplicationContext())) {
            return;
        }
        malwareList = loadMalwareList();
        adapter.setItems(malwareList);
        refreshList();
        // Clears the guard after returning from an uninstaller or settings screen that delete-all
        // opened.
        dialogShowing = false;
    }

    private ArrayList<MalwareEntry> loadMalwareList() {

        ScanLogger repository = ScanLogger.getInstance(this);

        ArrayList<MalwareEntry> list = new ArrayList<MalwareEntry>();

        List<LogRecord> records = repository.getAll();

        if (null != records && !records.isEmpty()) {
            if (records.size() > 0) {
                for (LogRecord record : records) {
                    // One entry per log record, carrying its app name, package name and type.
                    MalwareEntry entry = new MalwareEntry(record.getAppName(), record.getPackageName(), record.getType());
                    list.add(entry);
                }
            }
        }

        if (list.isEmpty()) {
            malwareList = null;
            // finish only schedules the close, so the empty list is still returned and the caller
            // stores it.
            finish();
        }

        return list;
    }

    private void reloadList() {
        malwareList = loadMalwareList();

        // A new adapter on every reload; onDestroy releases only the latest one.
        adapter = new ResultAdapter(this, R.layout.scan_result_row, malwareList);
        setListAdapter(adapter);
    }

    // drops entries whose packages are no longer installed
    private void refreshList() {
        if (malwareList != null && malwareList.size() > 0) {
            // After a removal, i-- keeps the next entry from being skipped: with A, B, C and B
            // uninstalled, B is removed at i = 1, C moves to index 1, and the loop checks index 1
            // again.
            for (int i = 0; i < malwareList.size(); i++) {
                PackageInfo packageInfo = null;
                try {
                    PackageManager packageManager = getApplicationContext()
                            .getPackageManager();

                    packageInfo = packageManager.getPackageInfo(
                            malwareList.get(i).getPackageName(),
                            PackageManager.GET_CONFIGURATIONS);
                } catch (Exception e) {

                }
                if (null == packageInfo) {
                    malwareList.remove(i--);
                }
            }
        }

        if (malwareList == null || malwareList.size() == 0) {
            // With nothing left to remove, protection ends together with the screen.
            ProtectionController.shutdownProtection(getApplicationContext());
            finish();
        }
        // Shows the label followed by the remaining count, e.g. the label then 2 when two entries
        // remain.
        countButton.setText(detectedLabel + malwareList.size());
        adapter.notifyDataSetChanged();
    }

    private void registerRemovalReceiver() {

        IntentFilter removalFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_REMOVED);
        // Package-removed broadcasts carry a package: URI, so a filter without this scheme would
        // never match them.
        removalFilter.addDataScheme("package");
        this.removedReceiver = new PackageRemovedReceiver();
        registerReceiver(this.removedReceiver, removalFilter);
    }

    private void unregisterRemovalReceiver() {
        if (this.removedReceiver != null) {
            unregisterReceiver(this.removedReceiver);
            // Clearing the field makes any later call do nothing.
            this.removedReceiver = null;
        }
    }
}

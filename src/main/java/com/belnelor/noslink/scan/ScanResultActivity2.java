/*
 * Shows the logged findings in a plain list with an empty-state text, without confirm dialogs and
 * without shutting protection down. Packages no longer installed are pruned on each resume and on
 * every package-removed broadcast. When nothing remains, the list is hidden, the empty text is
 * shown, and the delete-all button turns into an OK button that closes the activity.
 */
package com.belnelor.noslink.scan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import log.LogRecord;
import log.ScanLogger;

import com.belnelor.noslink.R;

import f1.MalwareEntry;

import java.util.ArrayList;
import java.util.List;

import app.util.AppNameResolver;
import app.util.DeviceAdminHelper;
import app.util.ViewCleaner;

import n1.ResultAdapter;

public class ScanResultActivity2 extends Activity implements View.OnClickListener {

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy.
     */
    public static Activity instance = null;
    private ResultAdapter adapter;
    private String detectedLabel;
    private PackageRemovedReceiver removedReceiver;
    private ArrayList<MalwareEntry> malwareList;
    private Button countButton;
    private Button deleteAllButton;
    private ListView resultList;
    private TextView emptyView;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_delete_btn:
                // Only type 1 entries are handled; each starts an uninstall and opens the device
                // admin settings for that package, with no guard against repeated clicks.
                for (MalwareEntry malware : malwareList) {
                    if (1 == malware.getType()) {
                        AppNameResolver.uninstallPackage(ScanResultActivity2.this, malware.getPackageName());
                        DeviceAdminHelper.launchDeviceAdminSettings(ScanResultActivity2.this, malware.getPackageName());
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

        // The window feature requested above has to come before this call.
        setContentView(R.layout.scan_result2);

        detectedLabel = getString(R.string.scanresult_text_detected_num);

        registerRemovalReceiver();

        countButton = findViewById(R.id.tv_find_num);

        deleteAllButton = findViewById(R.id.all_delete_btn);
        deleteAllButton.setOnClickListener(this);

        resultList = findViewById(R.id.result_list);
        emptyView = findViewById(R.id.result_null_textview);

        // resultList and emptyView are looked up first because reloadList and refreshList use
        // them.
        reloadList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
                // Back closes the activity directly, with no confirm step.
                finish();
                return false;
        }
        // Every other key is reported as handled without calling super.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        reloadList();
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up records logged while the activity was paused, then
        // refreshList prunes them.
        malwareList = loadMalwareList();
        adapter.setItems(malwareList);
        refreshList();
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

    private ArrayList<MalwareEntry> loadMalwareList() {

        ScanLogger repository = ScanLogger.getInstance(this);

        ArrayList<MalwareEntry> list = new ArrayList<MalwareEntry>();

        List<LogRecord> records = repository.getAll();

        if (null != records && !records.isEmpty()) {
            if (records.size() > 0) {
                for (LogRecord record : records) {
                    MalwareEntry entry = new MalwareEntry(record.getAppName(), record.getPackageName(), record.getType());
                    list.add(entry);
                }
            }
        }

        // An empty log gives an empty list; the activity stays open and refreshList shows the
        // empty state.
        return list;
    }

    private void reloadList() {
        malwareList = loadMalwareList();

        adapter = new ResultAdapter(this, R.layout.scan_result_row, malwareList);
        resultList.setAdapter(adapter);
    }

    // drops entries whose packages are no longer installed
    private void refreshList() {
        if (malwareList != null && malwareList.size() > 0) {
            // i-- after a removal keeps the following entry from being skipped, as the later items
            // shift down by one.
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
                // A failed lookup leaves packageInfo null, so the entry is dropped.
                if (null == packageInfo) {
                    malwareList.remove(i--);
                }
            }
        }

        if (malwareList != null && malwareList.size() > 0) {
            resultList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // The new listener replaces this activity as click handler, so delete-all no longer
            // runs until the activity is created again.
            deleteAllButton.setText(getResources().getString(
                    android.R.string.ok));
            deleteAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // With an empty list the count reads the label followed by 0.
        countButton.setText(detectedLabel + malwareList.size());
        adapter.notifyDataSetChanged();
    }

    private void registerRemovalReceiver() {

        IntentFilter removalFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_REMOVED);
        // Package-removed broadcasts carry a package: URI, so without this scheme the filter would
        // not match them.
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

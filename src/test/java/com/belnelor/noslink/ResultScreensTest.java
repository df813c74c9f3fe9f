/*
 * Drives the scan result screens with Robolectric and reads outcomes from queued activity intents,
 * dialogs and view text. Detections are made by installing a package and adding a ScanLogger
 * record for it. ScanResultActivity lists them, asks before removing one, removes several at once
 * and recounts when a package is removed. ScanResultActivity2 is reached by its action and has an
 * empty state, UnInstallActivity prompts for one package, and ScanResultListService opens the
 * results only during a session.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belnelor.noslink.realtimescan.UnInstallActivity;
import com.belnelor.noslink.scan.ScanResultActivity;
import com.belnelor.noslink.scan.ScanResultActivity2;
import com.belnelor.noslink.scan.ScanResultListService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import log.ScanLogger;
import session.WebCommandSession;

public class ResultScreensTest extends AppTestBase {

    /**
     * Installs the package with the label as app name and logs it under a fixed diagnosis; type is
     * passed through, and the main test uses 1 and 2 to get records that remove-all treats
     * differently.
     */
    private void malware(String pkg, String label, int type) throws Exception {
        installApp(pkg, label, pkg, 0);
        ScanLogger.getInstance(app).addRecord(pkg, label, "Trojan/Android.Sample.B", type, 1);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The most recently started activity first. */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Takes the next queued activity start and requires a delete request whose data is
     * package:pkg.
     */
    private void assertUninstall(String pkg) {
        Intent i = nextActivity();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals(Uri.parse("package:" + pkg), i.getData());
    }

    @Test
    public void resultScreenListsAndRemovesTheMalware() throws Exception {
        WebCommandSession.getInstance(app).startWithTime(1);
        malware("com.example.bad", "Bad", 1);
        malware("com.example.worse", "Worse", 1);
        malware("com.example.file", "File", 2);
        ComponentName admin = new ComponentName("com.example.bad", "com.example.bad.Admin");
        // Making com.example.bad an active device admin means removing it first opens the device
        // admin settings screen for that component, then the uninstall request.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);

        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        ListView list = screen.getListView();
        View row = screen.getListAdapter().getView(0, null, list);
        assertEquals("Bad", text(row, R.id.row_app_name));
        assertEquals("com.example.bad", text(row, R.id.row_package_name));
        // Three records give the count text followed by 3; the type 2 record counts as well.
        assertEquals(app.getString(R.string.scanresult_text_detected_num) + "3", text(screen.getWindow().getDecorView(), R.id.tv_find_num));

        // A click at position 2 opens no dialog, while position 0 does.
        screen.onListItemClick(list, row, 2, 2);
        assertNull(ShadowDialog.getLatestDialog());
        screen.onListItemClick(list, row, 0, 0);
        screen.onListItemClick(list, row, 0, 0);
        // Two clicks on the same row still show a single dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("com.example.bad" + app.getString(R.string.dialog_contents_ismalware),
                text(dialog.getWindow().getDecorView(), R.id.dialog_content));
        dialog.findViewById(R.id.btn_remove).performClick();
        Intent adminScreen = nextActivity();
        assertEquals("com.android.settings.DeviceAdminAdd", adminScreen.getComponent().getClassName());
        assertEquals(admin, adminScreen.getParcelableExtra("android.app.extra.DEVICE_ADMIN"));
        assertUninstall("com.example.bad");

        // Remove-all asks to uninstall the two type 1 packages, the admin one again through the
        // device admin screen, and nothing for the type 2 record, so the queue is then empty.
        screen.findViewById(R.id.all_delete_btn).performClick();
        assertUninstall("com.example.worse");
        assertEquals("com.android.settings.DeviceAdminAdd", nextActivity().getComponent().getClassName());
        assertUninstall("com.example.bad");
        assertNull(nextActivity());

        shadowOf(app.getPackageManager()).removePackage("com.example.worse");
        // Once the package is gone and PACKAGE_REMOVED is broadcast, settle lets the screen react,
        // and the count drops from 3 to 2.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.worse")));
        settle();
        assertEquals(app.getString(R.string.scanresult_text_detected_num) + "2", text(screen.getWindow().getDecorView(), R.id.tv_find_num));

        WebCommandSession.getInstance(app).stop(app);
        // With the session stopped, back shows a dialog whose remove button finishes the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_remove).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyResultScreenFinishes() {
        WebCommandSession.getInstance(app).startWithTime(1);
        // With nothing logged, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ScanResultActivity.class).setup().get().isFinishing());
    }

    @Test
    public void secondResultScreenByItsAction() throws Exception {
        Intent byAction = new Intent("com.belnelor.SCANRESULT");
        // The manifest must resolve the SCANRESULT action to ScanResultActivity2.
        assertEquals(ScanResultActivity2.class.getName(),
                app.getPackageManager().resolveActivity(byAction, 0).activityInfo.name);
        malware("com.example.bad", "Bad", 1);
        ScanResultActivity2 screen = Robolectric.buildActivity(ScanResultActivity2.class, byAction).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.result_list).getVisibility());
        assertEquals(app.getString(R.string.scanresult_text_detected_num) + "1", text(screen.findViewById(android.R.id.content), R.id.tv_find_num));

        // A new record for the same package with type 0 and last argument 0 leaves nothing to
        // list.
        ScanLogger.getInstance(app).addRecord("com.example.bad", "Bad", "x", 0, 0);
        ScanResultActivity2 empty = Robolectric.buildActivity(ScanResultActivity2.class, byAction).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.result_null_textview).getVisibility());
        Button ok = empty.findViewById(R.id.all_delete_btn);
        // In the empty state, all_delete_btn reads as the platform OK text and finishes the
        // screen.
        assertEquals(app.getString(android.R.string.ok), ok.getText().toString());
        ok.performClick();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void uninstallPrompt() {
        // The prompt reads packageName and appName extras, and its dialog text starts with the app
        // name.
        Intent extras = new Intent(app, UnInstallActivity.class)
                .putExtra("packageName", "com.example.bad").putExtra("appName", "Bad");
        UnInstallActivity ok = Robolectric.buildActivity(UnInstallActivity.class, extras).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bad" + app.getString(R.string.dialog_contents_ismalware),
                text(dialog.getWindow().getDecorView(), R.id.dialog_content));
        dialog.findViewById(R.id.btn_remove).performClick();
        assertUninstall("com.example.bad");
        assertTrue(ok.isFinishing());

        UnInstallActivity cancel = Robolectric.buildActivity(UnInstallActivity.class, extras).setup().get();
        // Cancel starts no activity but still finishes the prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        assertNull(nextActivity());
        assertTrue(cancel.isFinishing());

        // Without extras the prompt finishes at once.
        assertTrue(Robolectric.buildActivity(UnInstallActivity.class).setup().get().isFinishing());
    }

    @Test
    public void resultListServiceOpensTheResults() throws Exception {
        malware("com.example.bad", "Bad", 1);
        WebCommandSession.getInstance(app).startWithTime(1);
        // During a session one start command opens ScanResultActivity and the service stops
        // itself; after the session ends, a start opens nothing.
        ScanResultListService service = Robolectric.buildService(ScanResultListService.class).create().startCommand(0, 1).get();
        assertEquals(ScanResultActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());

        WebCommandSession.getInstance(app).stop(app);
        Robolectric.buildService(ScanResultListService.class).create().startCommand(0, 1);
        assertNull(nextActivity());
    }
}

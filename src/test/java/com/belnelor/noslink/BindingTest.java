/*
 * Checks the bound SDK interface end to end: a BindingService is created and bound, and its binder
 * is wrapped so that every NOSMobileBinding call is marshalled through the generated proxy as it
 * would be from another process. Each call's effects are then read from the ScanController log
 * tag, the started activities and services, and the notification manager. The steps run in one
 * sequence because each relies on what the earlier ones left behind: start, state, permission
 * check, a second start, stop, then unbind and destroy.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.belnelor.noslink.binding.BindingService;
import com.belnelor.nosmobilelink.binding.NOSMobileBinding;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BindingTest extends AppTestBase {

    /** What the controller was asked, in order, once count calls have reached it. */
    private static List<String> controllerCalls(int count) throws InterruptedException {
        // Polls up to 100 times at 10 ms, so about one second, for at least count entries. It then
        // returns every entry logged so far even if there are fewer, so a timeout shows up as a
        // shorter list in the caller's equality check.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("ScanController").size() < count; i++) Thread.sleep(10);
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScanController")) calls.add(item.msg);
        return calls;
    }

    @Test
    public void sdkClientStartsChecksAndStopsTheProtection() throws Exception {
        ServiceController<BindingService> binding = Robolectric.buildService(BindingService.class).create();
        // The stub returned here is what the wrapping Binder forwards every transaction into.
        final IBinder stub = binding.get().onBind(new Intent());
        // another process's view of the binder: no local interface, so calls go through the Proxy
        NOSMobileBinding client = NOSMobileBinding.Stub.asInterface(new Binder() {
            // Forwarding transact passes the data and reply Parcels through the stub, so arguments
            // and results really are written and read back rather than passed by reference.
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        // asInterface found no local interface on the wrapper, so it returned the proxy rather
        // than the service object itself.
        assertFalse(client instanceof BindingService);
        assertFalse(BindingService.isUnbound());

        assertEquals(1275206467L, client.sdkServiceStartAdv("user", "key", 0));
        // The wait lets the start's queued work reach the controller before its calls are read.
        settle();
        // a start first stops what ran before
        assertEquals(Arrays.asList("init", "stop null", "start user"), controllerCalls(3));
        // POST_NOTIFICATIONS is not granted yet, so the start opens RequestPermissionActivity.
        assertEquals(RequestPermissionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(291));
        // State stays false until the foreground service queued by the start is actually run by
        // startNext.
        assertFalse(client.sdkServiceState("user", "key"));
        startNext(NOSForegroundService.class);
        assertTrue(client.sdkServiceState("user", "key"));

        // The permission check follows the POST_NOTIFICATIONS grant: false before it, true after
        // it.
        assertFalse(client.sdkServiceCheckPermission("user", "key"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(client.sdkServiceCheckPermission("user", "key"));
        client.sdkServiceStart("user", "key");
        settle();
        // The second start first stops the running user, then starts it again, giving five calls
        // in all.
        assertEquals(Arrays.asList("init", "stop null", "start user", "stop user", "start user"), controllerCalls(5));
        // With the permission now granted, no permission activity is opened again.
        assertNull(shadowOf(app).getNextStartedActivity());

        client.sdkServiceStop("user", "key");
        // A stop while the client is still bound does not yet stop the foreground service.
        assertNull(shadowOf(app).getNextStoppedService());
        // the system destroys a bound-only service after its last client unbinds
        binding.unbind().destroy();
        // Destroying the bound service marks it unbound, and only then is NOSForegroundService
        // stopped.
        assertTrue(BindingService.isUnbound());
        assertEquals(NOSForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}

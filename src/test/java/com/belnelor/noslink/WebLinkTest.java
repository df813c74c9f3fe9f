/*
 * Opens WebControlActivity with ACTION_VIEW intents for noslink run links and checks what each
 * link does. svcstop ends the session and stops the foreground service, while a link without m
 * starts nothing. svcstart without s starts the service but no session, and splash=y gives a toast
 * on a start link but none on a stop link. Without notification permission the activity asks
 * first. A further test covers IntroImageActivity while the service is running.
 */
package com.belnelor.noslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belnelor.noslink.intro.IntroImageActivity;
import com.belnelor.noslink.webvaccine.WebControlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import session.WebCommandSession;

public class WebLinkTest extends AppTestBase {

    private WebControlActivity open(String link) {
        // Runs the full activity setup, so the link is handled before the instance is returned.
        return Robolectric.buildActivity(WebControlActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void stopLinkEndsTheSession() throws Exception {
        openLink("noslink://run?m=svcsstart&l=svc1&p=42&s=7");
        assertTrue(WebCommandSession.isActive());
        assertTrue(open("noslink://run?m=svcstop&l=svc1&p=42").isFinishing());
        assertFalse(WebCommandSession.isActive());
        assertEquals(NOSForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void incompleteLinkFinishesWithoutActing() {
        // The permission is granted so the activity does not stop to ask for it, as it does
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(open("noslink://run?l=svc1&p=42&s=7").isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(WebCommandSession.isActive());
    }

    @Test
    public void startLinkWithoutAStartTimeStartsWithoutASession() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Without s the service still starts, but no session becomes active.
        assertTrue(open("noslink://run?m=svcstart&l=svc1&p=42").isFinishing());
        assertEquals(NOSForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(WebCommandSession.isActive());
    }

    @Test
    public void splashShowsTheIntroWhenTheServiceIsNotRunning() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open("noslink://run?m=svcstart&l=svc1&p=42&s=7&splash=y");
        assertNotNull(ShadowToast.getLatestToast());
        // Clears the start link's toast so that the stop link's lack of one can be checked.
        ShadowToast.reset();
        open("noslink://run?m=svcstop&l=svc1&p=42&splash=y");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutNotificationPermissionItAsksFirst() throws Exception {
        // Without POST_NOTIFICATIONS the activity stays open and requests it, although the session
        // is already active.
        WebControlActivity denied = open("noslink://run?m=svcstart&l=svc1&p=42&s=7");
        assertFalse(denied.isFinishing());
        assertTrue(WebCommandSession.isActive());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // Empty results count as refused: the request toast appears and the activity finishes.
        denied.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(app.getString(R.string.request_permission_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        startNext(NOSForegroundService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are cleared, so notification 493840 after RequestPermissionActivity gets
        // its result shows it is posted again once the permission is granted.
        nm.cancelAll();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RequestPermissionActivity asked = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        asked.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertNotNull(shadowOf(nm).getNotification(493840));
        assertTrue(asked.isFinishing());
    }

    @Test
    public void introScreenShowsTheToastAndShutsDown() throws Exception {
        // startGuard queues the service start, taken with startNext, so IntroImageActivity then
        // shows a toast, stops NOSForegroundService and finishes.
        m1.ProtectionController.startGuard(app, false);
        startNext(NOSForegroundService.class);
        Activity intro = Robolectric.buildActivity(IntroImageActivity.class).setup().get();
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(NOSForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}

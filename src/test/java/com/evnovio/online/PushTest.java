/*
 * Tests the push bridge that MainActivity puts on its WebView as "EvnoVioPushNative": permission
 * requests, notifications whose tap reopens a page, a project id that the app's next start
 * reapplies, and tokens handed in by the messaging service. Each test launches the activity with
 * start, takes the bridge with js, drives it as the page would, and reads what reached the page's
 * "__qbPushCbs" callbacks with answer. Results come back through Robolectric's shadows: the
 * answered permission intent, the shown notifications, the resolved service and the log.
 */
package com.evnovio.online;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

/**
 * Uses AppTest's activity, controller and page helpers, so each test must call start before
 * anything else.
 */
public class PushTest extends AppTest {
    /** The system's answer to the permission request that the app made. */
    void answerPermission(int result) {
        // Takes the permission request that the activity started for a result and returns the
        // extras that the platform's permission result carries. The names and results arrays pair
        // up by index. The result code is RESULT_OK even for a denial, because the denial is
        // carried in the results array.
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {POST_NOTIFICATIONS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void permissionIsAskedAndAnswered() throws Exception {
        start(null);
        QbPush push = js("EvnoVioPushNative");
        // Before any request is made, the bridge reports "default", not "denied".
        assertEquals("default", push.getPermission());
        push.requestPermission("p1");
        // The request code is QbPush.REQ_POST; the test checks it because the answer comes back to
        // the activity under that code.
        assertEquals(QbPush.REQ_POST, shadowOf(app).getLastRequestedPermission().requestCode);
        answerPermission(PERMISSION_DENIED);
        assertEquals("denied", answer("__qbPushCbs", "p1"));
        push.requestPermission("p2");
        // The result intent alone leaves Robolectric's permission state unchanged, so the grant is
        // also made here; the final getPermission check relies on it.
        shadowOf(app.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        answerPermission(PERMISSION_GRANTED);
        assertEquals("granted", answer("__qbPushCbs", "p2"));
        assertEquals("granted", push.getPermission());
    }

    @Test
    public void notificationTapOpensItsPath() throws Exception {
        start(null);
        shadowOf(app.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        QbPush push = js("EvnoVioPushNative");
        push.show("Your turn", "Table 7", "/app/game/7");
        Thread.sleep(5);
        // The title is empty, the body is null and the URL is off the app's origin; the loop below
        // expects this tap to carry "/app/adventures" instead of the given URL.
        push.show("", null, "https://elsewhere.example/");
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            assertEquals("evnovio", n.getChannelId());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            // The notifications are told apart by title, so the check does not depend on the order
            // that getAllNotifications returns.
            String url = "Your turn".equals(n.extras.getString(Notification.EXTRA_TITLE)) ? "/app/game/7" : "/app/adventures";
            assertEquals(url, tap.getStringExtra(QbPush.EXTRA_URL));
            controller.newIntent(tap);
            assertEquals("https://localhost" + url, loaded());
        }
    }

    @Test
    public void configureInitsPushAndTheNextStartReappliesIt() throws Exception {
        start(null);
        QbPush push = js("EvnoVioPushNative");
        // A blank project id is refused with "error"; the well-formed one that follows is answered
        // "ok".
        push.configure(" ", "c1");
        assertEquals("error", answer("__qbPushCbs", "c1"));
        push.configure("proj-7", "c2");
        assertEquals("ok", answer("__qbPushCbs", "c2"));
        push.getToken("t1");
        // After a successful configure, a token request gets back a non-empty string.
        assertFalse(((String) answer("__qbPushCbs", "t1")).isEmpty());
        ShadowLog.clear();
        // Calling onCreate again on the same Application stands for the next start: the saved
        // project id must be passed to the push client again, as the "QbRuStore" log line shows.
        app.getApplication().onCreate();
        assertTrue(ShadowLog.getLogsForTag("QbRuStore").stream().anyMatch(l -> l.msg.equals("init ok, projectId=proj-7")));
    }

    @Test
    public void tokenFromThePushServiceIsAnsweredWithoutTheSdk() throws Exception {
        start(null);
        // RuStore finds the app's service by its action, as on a device.
        Intent event = new Intent("ru.rustore.sdk.pushclient.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(event, 0);
        assertEquals(QbRuStoreMessagingService.class.getName(), found.serviceInfo.name);
        Class<? extends RuStoreMessagingService> type =
                Class.forName(found.serviceInfo.name).asSubclass(RuStoreMessagingService.class);
        // Builds the declared service class and hands it a token, as the push SDK would on a
        // device.
        Robolectric.buildService(type, event).create().get().onNewToken("token-from-service");
        ((QbPush) js("EvnoVioPushNative")).getToken("t2");
        assertEquals("token-from-service", answer("__qbPushCbs", "t2"));
    }

    @Test
    public void pageWrappersCallTheRegisteredObjects() {
        start(null);
        // Checks the activity's injected script and both bridges' scripts together.
        assertObjectsRegistered(MainActivity.INJECT_JS + QbPush.BRIDGE_JS + QbOauth.BRIDGE_JS);
    }
}

/*
 * Tests the shell bridge "EvnoVioNative": the saved mode and the page that each mode loads, the
 * cloud session's token and origin rules, the foreground host service with its wake lock, and
 * quit. Each test launches MainActivity, calls the bridge directly, and checks preferences, the
 * loaded URL and the service intents that ShadowApplication records. Robolectric does not run
 * started services, so the host test builds QbHostService from the recorded intent and delivers
 * each later intent to it by hand.
 */
package com.evnovio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

public class ShellTest extends AppTest {
    @Test
    public void modeIsSavedAndOnlineStopsTheHost() {
        start(null);
        EvnoVioNative n = js("EvnoVioNative");
        ShadowApplication system = shadowOf(app.getApplication());
        // Local mode loads boot.html and starts no service at the moment of the switch.
        n.setMode("local");
        assertEquals("local", n.getMode());
        assertEquals("https://localhost/boot.html", loaded());
        assertEquals(0, system.getAllStartedServices().size());
        // Switching to online loads /app/desktop and sends QbHostService an ACTION_STOP intent, so
        // a host left running from local mode ends.
        n.setMode("online");
        assertEquals("online", n.getMode());
        assertEquals("https://localhost/app/desktop", loaded());
        assertEquals(QbHostService.ACTION_STOP, system.getNextStartedService().getAction());
    }

    @Test
    public void cloudSessionKeepsLongTokensAndPublicOrigins() {
        start(null);
        EvnoVioNative n = js("EvnoVioNative");
        SharedPreferences prefs = app.getSharedPreferences(EvnoVioNative.PREFS, 0);
        // Before any session is set, the origin is the default cloud origin.
        assertEquals("https://cloud-origin.example", n.getCloudOrigin());
        n.setCloudSession("12345678901234567890", "http://127.0.0.1:8080");
        assertFalse(prefs.contains(EvnoVioNative.KEY_CLOUD_TOKEN));
        assertEquals("https://cloud-origin.example", n.getCloudOrigin());
        // A 21-character token with spaces around it is trimmed and stored, and the https origin
        // loses its trailing slash.
        n.setCloudSession(" 123456789012345678901 ", "https://play.example.org/");
        assertEquals("123456789012345678901", prefs.getString(EvnoVioNative.KEY_CLOUD_TOKEN, ""));
        assertEquals("https://play.example.org", n.getCloudOrigin());
        n.setCloudOrigin("http://LOCALHOST:3000");
        assertEquals("https://play.example.org", n.getCloudOrigin());
        n.setCloudOrigin("http://127.0.0.2:8080/");
        assertEquals("http://127.0.0.2:8080", n.getCloudOrigin());
    }

    @Test
    public void hostServiceHoldsForegroundAndWakeLockUntilStopped() {
        start(null);
        EvnoVioNative n = js("EvnoVioNative");
        ShadowApplication system = shadowOf(app.getApplication());
        n.startHostService();
        ServiceController<QbHostService> host =
                Robolectric.buildService(QbHostService.class, system.getNextStartedService()).create().startCommand(0, 1);
        Notification ongoing = shadowOf(host.get()).getLastForegroundNotification();
        assertEquals("evnovio_host", ongoing.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("evnovio_host"));
        // The host's notification uses its own "evnovio_host" channel and must carry
        // FLAG_ONGOING_EVENT.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Takes the wake lock that was acquired last, which the service is expected to hold while
        // it runs.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        n.stopHostService();
        host.withIntent(system.getNextStartedService()).startCommand(0, 2);
        // After the stop intent, the service must both leave the foreground and stop itself.
        assertTrue(shadowOf(host.get()).isForegroundStopped());
        assertTrue(shadowOf(host.get()).isStoppedBySelf());
        host.destroy();
        // The test checks the lock only after destroy, so the release may happen there rather than
        // in the stop command.
        assertFalse(lock.isHeld());
    }

    @Test
    public void quitStopsTheHostAndFinishes() {
        start(null);
        ((EvnoVioNative) js("EvnoVioNative")).quit();
        Intent stop = shadowOf(app.getApplication()).getNextStartedService();
        assertEquals(QbHostService.ACTION_STOP, stop.getAction());
        assertTrue(app.isFinishing());
    }
}

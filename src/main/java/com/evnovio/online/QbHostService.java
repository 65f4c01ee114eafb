/*
 * Runs as a started foreground service that keeps the process and CPU alive, with an ongoing
 * notification, while the local host is running and the activity is in the background. Callers use
 * start to bring it up and stop to send ACTION_STOP. onStartCommand enters the foreground and
 * takes a partial wake lock once, tracked by the foreground flag, and onDestroy releases the lock.
 * Both static helpers swallow failures, so callers get no signal if the service could not start or
 * stop.
 */
package com.evnovio.online;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Keeps the device-local host alive while the Activity is not visible.
 * This service only manages lifecycle (foreground state, wake-lock,
 * notification); the notification shows the user that the host is running.
 */
public final class QbHostService extends Service {

    public static final String ACTION_STOP = "com.evnovio.online.HOST_STOP";

    /**
     * Must match the channel that ensureChannel creates, or the notification has no channel on API
     * 26 and later.
     */
    static final String CHANNEL_ID = "evnovio_host";
    static final int NOTIFICATION_ID = 7301;
    private static final String WAKE_TAG = "evnovio:localHost";

    private PowerManager.WakeLock wakeLock;
    /**
     * Prevents repeating channel, wake-lock and foreground setup when start is called again while
     * the service is running.
     */
    private boolean foreground;

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable, so the service is controlled only through start intents.
        return null;
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, QbHostService.class);
        try {
            // startForegroundService obliges the service to call startForeground soon after, which
            // onStartCommand does on its first pass.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception failure) {
        }
    }

    public static void stop(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, QbHostService.class);
        intent.setAction(ACTION_STOP);
        try {
            // Stopping goes through an intent so the service itself leaves the foreground. If that
            // start is refused, stopService is tried instead.
            context.startService(intent);
        } catch (Exception failure) {
            try {
                context.stopService(new Intent(context, QbHostService.class));
            } catch (Exception ignored) {
            }
        }
    }

    static void ensureChannel(Context context) {
        // Channels do not exist before API 26. Creating an existing channel again does not
        // duplicate it, so this can run on every start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Локальный стол",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates the sticky service, and it is treated as
        // a start.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(true);
            foreground = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // If enterForeground failed earlier, foreground is still false, so the next start retries
        // the setup.
        if (!foreground) {
            ensureChannel(this);
            acquireWakeLock();
            enterForeground();
        }
        // START_STICKY asks the system to recreate the service after killing it. The stop path
        // returns START_NOT_STICKY so a stopped service stays down.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Runs whether the service ends through the stop action or is stopped by the system, so
        // the lock is released either way.
        releaseWakeLock();
        foreground = false;
        super.onDestroy();
    }

    private void enterForeground() {
        try {
            Notification notification = buildNotification();
            // API 34+ requires an explicit foreground-service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
        } catch (Exception failure) {
            // A failed startForeground is swallowed, and the wake lock stays held until onDestroy.
            foreground = false;
        }
    }

    private Notification buildNotification() {
        Intent launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. The launch flags bring an
        // existing activity instance forward instead of stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Prefer the app's status-bar glyph, falling back to a system icon.
        int smallIconRes = resolveSmallIcon();

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(smallIconRes)
            .setContentTitle("Локальный стол работает")
            .setContentText("Игроки могут подключаться по Wi-Fi")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    private int resolveSmallIcon() {
        // Looked up by name at runtime, so a missing drawable yields 0 and the system icon is
        // used.
        int resolved = getResources().getIdentifier("ic_stat_evnovio", "drawable", getPackageName());
        if (resolved != 0) {
            return resolved;
        }
        return android.R.drawable.stat_notify_chat;
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        try {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (power == null) {
                return;
            }
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);
            // Not reference counted, so a single release frees the lock however many times acquire
            // ran.
            wakeLock.setReferenceCounted(false);
            // No timeout: the lock is released in onDestroy. PARTIAL_WAKE_LOCK
            // keeps the CPU awake without touching the screen.
            wakeLock.acquire();
        } catch (Exception failure) {
            wakeLock = null;
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
            // Already released; nothing to do.
        }
        wakeLock = null;
    }
}

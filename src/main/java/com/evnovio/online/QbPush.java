/*
 * Bridges notifications between the web page and Android: BRIDGE_JS defines window.EvnoVioPush,
 * whose promise methods register a callback in window.__qbPushCbs under a fresh id and pass that
 * id to the native methods here; if the native call throws, the promise resolves to denied, error
 * or an empty string. Native results return through finishCbOn, which evaluates JavaScript on the
 * UI thread to call and delete that callback. Local notifications are built by postFromContext,
 * which also serves callers without an instance. On Android 13 and later a permission request
 * parks its callback id in static fields until the activity forwards the dialog result to
 * onRequestPermissionsResult.
 */
package com.evnovio.online;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * Push-мост Quest Bard: уведомления и RuStore push.
 *
 * Веб зовёт {@code window.EvnoVioPushNative.*} через {@code @JavascriptInterface}, нативный
 * результат возвращается обратно вызовом {@code window.__qbPushCbs[id](value)}.
 */
public final class QbPush {
    /**
     * Channel id shared by every notification built here; changing it creates a separate channel
     * with default user settings.
     */
    static final String CHANNEL_ID = "evnovio";
    /**
     * Request code that onRequestPermissionsResult matches; results carrying other codes are
     * ignored.
     */
    static final int REQ_POST = 7101;

    /** Extra с URL, который открывается при тапе по уведомлению. */
    public static final String EXTRA_URL = "qb_notify_url";

    // JS-обёртка window.EvnoVioPush: API push + __qbPushCbs.
    public static final String BRIDGE_JS =
            "window.__qbPushCbs=window.__qbPushCbs||{};" +
            "window.EvnoVioPush={" +
            "requestPermission:function(){" +
                "return new Promise(function(res){" +
                    "var id='p'+Date.now().toString(36)+Math.random().toString(36).slice(2);" +
                    "window.__qbPushCbs[id]=function(v){res(v)};" +
                    "try{window.EvnoVioPushNative.requestPermission(id)}" +
                    "catch(e){res('denied')}" +
                "});},"+
            "permission:function(){try{return window.EvnoVioPushNative.getPermission()}catch(e){return 'denied'}},"+
            "show:function(t,b,u){try{window.EvnoVioPushNative.show(t||'',b||'',u||'')}catch(e){}},"+
            "configure:function(pid){"+
                "return new Promise(function(res){"+
                    "var id='c'+Date.now().toString(36)+Math.random().toString(36).slice(2);"+
                    "window.__qbPushCbs[id]=function(v){res(v)};"+
                    "try{window.EvnoVioPushNative.configure(pid||'',id)}"+
                    "catch(e){res('error')}"+
                "});},"+
            "getToken:function(){"+
                "return new Promise(function(res){"+
                    "var id='t'+Date.now().toString(36)+Math.random().toString(36).slice(2);"+
                    "window.__qbPushCbs[id]=function(v){res(v)};"+
                    "try{window.EvnoVioPushNative.getToken(id)}"+
                    "catch(e){res('')}"+
                "});}"+
            "};";

    private final Activity activity;
    /**
     * Only one permission request is tracked: a second request before the result arrives replaces
     * the stored id and activity. Static so the result handler can reach them without an instance.
     */
    private static String pendingCb;
    private static Activity pendingActivity;

    public QbPush(Activity a) {
        this.activity = a;
        ensureChannel(a);
    }

    /** Канал уведомлений (идемпотентно). */
    public static void ensureChannel(Context ctx) {
        // Channels exist only from Android 8.0; earlier versions return without work. Creating an
        // existing id again does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Quest Bard", NotificationManager.IMPORTANCE_HIGH));
    }

    @JavascriptInterface
    public String getPermission() {
        // Below Android 13 there is no runtime notification permission, so it reports granted;
        // otherwise an ungranted permission reports default rather than denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "granted";
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED ? "granted" : "default";
    }

    /** Всегда асинхронно: пуш-резолв уходит на __qbPushCbs[callbackId](value). callbackId от веба. */
    @JavascriptInterface
    public void requestPermission(final String callbackId) {
        if (callbackId == null) return;
        // Same sanitizing as the other callback ids: only letters, digits, underscore and hyphen
        // survive.
        final String safe = callbackId.replaceAll("[^a-zA-Z0-9_\\-]", "");
        if (safe.isEmpty()) return;

        activity.runOnUiThread(() -> {
            // Already granted resolves at once with no dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                finishCbOn(activity, safe, "granted");
                return;
            }
            // Stored before the dialog opens so the result handler can find the callback and
            // activity.
            pendingCb = safe;
            pendingActivity = activity;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQ_POST);
        });
    }

    /** Показать локальное уведомление. Icon: маленький = ic_stat_evnovio (или
     *  системный), large = иконка приложения (launcher). */
    @JavascriptInterface
    public void show(String title, String body, String url) {
        final String t = (title == null || title.isEmpty()) ? "Quest Bard" : title;
        final String bd = (body == null) ? "" : body;
        final String u = (url == null || !url.startsWith("/")) ? "/app/adventures" : url;
        activity.runOnUiThread(() -> postFromContext(activity, t, bd, u));
    }

    private static int resolveSmallIcon(Context ctx) {
        // getIdentifier returns 0 when no drawable has that name, and the system chat icon is used
        // instead.
        int id = ctx.getResources().getIdentifier("ic_stat_evnovio", "drawable", ctx.getPackageName());
        return id != 0 ? id : android.R.drawable.stat_notify_chat;
    }

    private static Bitmap resolveLargeIcon(Context ctx) {
        try {
            Drawable d = ContextCompat.getDrawable(ctx, ctx.getApplicationInfo().icon); // launcher icon
            if (d == null) return null;
            // Each side is at least 96 pixels; a drawable with no intrinsic size reports -1, and a
            // 48x48 one is stretched through setBounds to 96x96.
            int w = Math.max(96, d.getIntrinsicWidth());
            int h = Math.max(96, d.getIntrinsicHeight());
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
            return bmp;
        } catch (Exception ignore) {
            // Any failure means no large icon; the notification is still posted.
            return null;
        }
    }

    /** То же что show() из любого контекста. */
    public static void postFromContext(Context ctx, String title, String body, String url) {
        if (ctx == null) return;
        // Works from the application context, so any Context, not only an activity, can post.
        Context app = ctx.getApplicationContext();
        ensureChannel(app);
        // Without the permission on Android 13 and later it returns silently and the caller gets
        // no signal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return; // разрешение не выдано — молча выходим
        }
        // Repeats the defaults from show() because this public method can be called directly.
        String u = (url == null || !url.startsWith("/")) ? "/app/adventures" : url;

        Intent open = new Intent(app, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top instead of stacking a
        // new one, handing it the URL extra.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_URL, u);
        // The request code is the low 16 bits of the time, e.g. 0x12345678 & 0xffff = 0x5678, so
        // posts at different moments usually get distinct PendingIntents; with FLAG_UPDATE_CURRENT
        // a repeated code would overwrite the URL of the earlier one.
        PendingIntent pi = PendingIntent.getActivity(app,
                (int) (System.currentTimeMillis() & 0xffff), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String t = (title == null || title.isEmpty()) ? "Quest Bard" : title;
        String bd = (body == null) ? "" : body;
        try {
            NotificationCompat.Builder b = new NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(resolveSmallIcon(app))
                    .setContentTitle(t)
                    .setContentText(bd)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            Bitmap large = resolveLargeIcon(app);
            if (large != null) b.setLargeIcon(large);
            // The id is the time masked to a non-negative int, so each post adds a new
            // notification unless two land in the same millisecond.
            NotificationManagerCompat.from(app).notify(
                    (int) (System.currentTimeMillis() & 0x7fffffff), b.build());
        } catch (Exception e) {
            // нативный icon не отрисовался — всё равно показать системный, не молчать
            try {
                // The fallback uses only the system icon and no large icon.
                NotificationCompat.Builder b = new NotificationCompat.Builder(app, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(t)
                        .setContentText(bd)
                        .setAutoCancel(true)
                        .setContentIntent(pi)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                NotificationManagerCompat.from(app).notify(
                        (int) (System.currentTimeMillis() & 0x7fffffff), b.build());
            } catch (Exception ignore) {}
        }
    }

    /** Результат запроса разрешения POST_NOTIFICATIONS. */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQ_POST) return;
        String cb = pendingCb;
        Activity act = pendingActivity;
        // Cleared before the checks so a later result cannot resolve the same callback twice.
        pendingCb = null;
        pendingActivity = null;
        if (cb == null || act == null) return;
        // Empty grantResults, as when the dialog is dismissed, counts as denied.
        boolean ok = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        finishCbOn(act, cb, ok ? "granted" : "denied");
    }

    /** evaluateJavascript вызывает __qbPushCbs[id](value) и удаляет его после вызова. */
    static void finishCbOn(Activity act, String callbackId, String value) {
        act.runOnUiThread(() -> {
            // Needs a Capacitor BridgeActivity; with another activity or a null WebView the value
            // is dropped and the page promise stays pending.
            if (!(act instanceof BridgeActivity)) return;
            WebView wv = ((BridgeActivity) act).getBridge().getWebView();
            if (wv == null) return;
            // The value is quoted as a JS string; the delete sits outside the function check, so
            // the entry is removed even when it is not callable.
            String js = "(function(){var c=window.__qbPushCbs&&window.__qbPushCbs["
                    + JSONObject.quote(callbackId) + "];if(typeof c==='function'){try{c("
                    + JSONObject.quote(value) + ")}catch(e){}}if(window.__qbPushCbs){delete window.__qbPushCbs["
                    + JSONObject.quote(callbackId) + "];}})()";
            wv.evaluateJavascript(js, null);
        });
    }

    // ─── RuStore push ────────────────────────────────────────

    @JavascriptInterface
    public void configure(String projectId, final String callbackId) {
        if (callbackId == null) return;
        final String safe = callbackId.replaceAll("[^a-zA-Z0-9_\\-]", "");
        if (safe.isEmpty()) return;

        activity.runOnUiThread(() -> {
            // SDK init runs on the UI thread and reports ok or error to the page.
            boolean ok = QbRuStore.init(activity.getApplication(), projectId);
            finishCbOn(activity, safe, ok ? "ok" : "error");
        });
    }

    @JavascriptInterface
    public void getToken(final String callbackId) {
        if (callbackId == null) return;
        final String safe = callbackId.replaceAll("[^a-zA-Z0-9_\\-]", "");
        if (safe.isEmpty()) return;

        // A cached token answers synchronously; an SDK answer may arrive on another thread, which
        // finishCbOn handles by posting to the UI thread. A null token reaches the page as an
        // empty string.
        QbRuStore.getToken(token -> finishCbOn(activity, safe, token == null ? "" : token));
    }
}

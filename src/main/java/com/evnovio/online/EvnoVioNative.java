/*
 * Exposes native helpers to the web page of a Capacitor shell through @JavascriptInterface: LAN
 * scanning, the local or online shell mode, the cloud origin and session token, the foreground
 * host service, client update checks and a one-shot pending LAN join. State is shared through the
 * private SharedPreferences file qb-shell, which the static helpers savedMode and
 * putPendingLanJoin read and write without an instance. Slow work runs on its own thread. Each
 * result comes back by evaluating JavaScript on the UI thread, which calls a page-registered
 * callback from window.__qbLanCbs or window.__qbUpdCbs and then deletes it.
 */
package com.evnovio.online;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Нативные хелперы Quest Bard — LAN-сканер да режим/сессию оболочки.
 */
public final class EvnoVioNative {
    /**
     * Preference file and keys shared by the instance methods and the static helpers; renaming one
     * loses values already stored under it.
     */
    public static final String PREFS = "qb-shell";
    public static final String KEY_MODE = "mode";
    public static final String KEY_CLOUD = "cloudOrigin";
    public static final String KEY_CLOUD_TOKEN = "cloudToken";
    public static final String KEY_PENDING_LAN = "pendingLanJoin";
    public static final String LOCAL_BOOT = "http://127.0.0.1:17890/local-boot";

    private final Activity activity;
    /**
     * Created once per bridge and reused by the check, start and relaunch calls below.
     */
    private final QbClientUpdate clientUpdate;

    public EvnoVioNative(Activity activity) {
        this.activity = activity;
        this.clientUpdate = new QbClientUpdate(activity);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Безопасный origin для постоянной облачной сессии.
     * Отвергаем loopback-хосты и адрес хоста эмулятора.
     */
    public static boolean isPublicCloudOrigin(String origin) {
        if (origin == null) return false;
        String o = origin.trim();
        if (!o.startsWith("http://") && !o.startsWith("https://")) return false;
        try {
            Uri u = Uri.parse(o);
            String host = u.getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            if ("localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host)
                    || "0.0.0.0".equals(host) || "10.0.2.2".equals(host)) return false;
            return true;
        } catch (Exception e) {
            // Any parse failure counts as not public.
            return false;
        }
    }

    @JavascriptInterface
    public String getLocalIp() {
        return LanScanner.findLocalIPv4();
    }

    @JavascriptInterface
    public String scan(int timeoutMs) {
        return LanScanner.scan(timeoutMs, activity).toString();
    }

    /**
     * Асинхронный скан LAN в фоновом потоке; результат отдаётся
     * в window.__qbLanCbs[callbackId](scanResult) через evaluateJavascript.
     */
    @JavascriptInterface
    public void scanAsync(final int timeoutMs, final String callbackId) {
        if (callbackId == null || callbackId.isEmpty()) return;
        // Strips every character except letters, digits, underscore and hyphen, so an id like
        // a.b'c becomes abc and can be placed in the generated script; an id with nothing left is
        // dropped and no callback ever fires.
        final String safe = callbackId.replaceAll("[^a-zA-Z0-9_\\-]", "");
        if (safe.isEmpty()) return;

        // The scan runs on its own named thread so this call returns at once, whereas scan() above
        // blocks its caller for the whole scan.
        new Thread(() -> {
            JSONArray r = LanScanner.scan(timeoutMs, activity);
            final String json = r.toString();
            activity.runOnUiThread(() -> {
                // Only MainActivity exposes the Capacitor bridge here; in any other activity the
                // result is dropped.
                if (!(activity instanceof MainActivity)) return;
                android.webkit.WebView wv = ((MainActivity) activity).getBridge().getWebView();
                // The id is quoted as a JS string while the scan result goes in as a raw JSON
                // array literal; the callback runs inside try so a page error cannot skip the
                // delete, and deleting the entry makes each id fire once.
                String js = "(function(){var c=window.__qbLanCbs&&window.__qbLanCbs["
                        + JSONObject.quote(safe) + "];if(typeof c==='function'){try{c("
                        + json + ")}catch(e){}delete window.__qbLanCbs["
                        + JSONObject.quote(safe) + "];}})()";
                wv.evaluateJavascript(js, null);
            });
        }, "qb-lan-scan").start();
    }

    public static String savedMode(Context ctx) {
        // Any stored value other than local, including a missing one, reads as online.
        String m = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, "online");
        return "local".equals(m) ? "local" : "online";
    }

    /** Текущий режим оболочки: "local" или "online". */
    @JavascriptInterface
    public String getMode() {
        return savedMode(activity);
    }

    /** Сохранённый облачный origin (или origin по умолчанию). */
    @JavascriptInterface
    public String getCloudOrigin() {
        // Falls back to a built-in default until setCloudOrigin or setCloudSession stores a public
        // origin.
        return prefs().getString(KEY_CLOUD, "https://cloud-origin.example");
    }

    /** Сохранить облачный origin, если он публичный. */
    @JavascriptInterface
    public void setCloudOrigin(String origin) {
        if (origin == null) return;
        String o = origin.trim().replaceAll("/$", "");
        if (!isPublicCloudOrigin(o)) return;
        prefs().edit().putString(KEY_CLOUD, o).apply();
    }

    /**
     * Сохранить облачную сессию: токен (если длиннее 20 символов) и публичный origin.
     */
    @JavascriptInterface
    public void setCloudSession(String token, String origin) {
        // Both fields go through one editor and one apply, so a valid token and origin land
        // together; a token of 20 characters or fewer after trimming, or a non-public origin, is
        // skipped while the other field is still saved.
        SharedPreferences.Editor ed = prefs().edit();
        if (token != null) {
            String t = token.trim();
            if (t.length() > 20) ed.putString(KEY_CLOUD_TOKEN, t);
        }
        if (origin != null) {
            String o = origin.trim().replaceAll("/$", "");
            if (isPublicCloudOrigin(o)) ed.putString(KEY_CLOUD, o);
        }
        ed.apply();
    }

    /** Открыть демо-экран. */
    @JavascriptInterface
    public void openDemo() {
        activity.runOnUiThread(() -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).openDemoScreen();
            }
        });
    }

    @JavascriptInterface
    public void setMode(String mode) {
        // Anything but local is normalized to online before it is stored and passed to navigation.
        String m = "local".equals(mode) ? "local" : "online";
        prefs().edit().putString(KEY_MODE, m).apply();
        // Leaving local mode stops the host service first; switching to local does not start it
        // here.
        if ("online".equals(m)) stopHostService();
        // JavaScript interface methods run on a WebView background thread, so navigation is posted
        // to the UI thread.
        activity.runOnUiThread(() -> {
            if (!(activity instanceof MainActivity)) return;
            ((MainActivity) activity).navigateShell(m);
        });
    }

    /** Останавливает хост-сервис и закрывает активити. */
    @JavascriptInterface
    public void quit() {
        // The service is stopped before the activity finishes.
        stopHostService();
        activity.runOnUiThread(activity::finish);
    }

    // ─── Host-сервис (foreground) ───

    /** Запуск foreground-сервиса хоста. */
    @JavascriptInterface
    public void startHostService() {
        // Exceptions from starting are swallowed, so the page receives no error.
        try {
            QbHostService.start(activity.getApplicationContext());
        } catch (Exception ignored) {
        }
    }

    /** Остановка foreground-сервиса хоста. */
    @JavascriptInterface
    public void stopHostService() {
        try {
            QbHostService.stop(activity.getApplicationContext());
        } catch (Exception ignored) {
        }
    }

    /** Опрос локального сервера: порт и masterToken ("" если сервер не ответил). */
    @JavascriptInterface
    public String ensureLocalServer() {
        JSONObject r = LanScanner.probeBootstrap("127.0.0.1", 2000);
        JSONObject out = new JSONObject();
        try {
            out.put("port", LanScanner.PORT);
            out.put("masterToken", r != null ? r.optString("masterToken", "") : "");
        } catch (Exception ignored) {
        }
        return out.toString();
    }

    // ─── Нативное ОТА клиента ───

    @JavascriptInterface
    public String getClientVersion() {
        return QbClientUpdate.installedVersion(activity);
    }

    @JavascriptInterface
    public boolean isRustoreInstall() {
        return QbClientUpdate.isRustoreInstaller(activity);
    }

    /** checkNativeUpdateAsync(callbackId) → cb(JSON результата проверки). */
    @JavascriptInterface
    public void checkNativeUpdateAsync(final String callbackId) {
        if (callbackId == null || callbackId.isEmpty()) return;
        final String safe = callbackId.replaceAll("[^a-zA-Z0-9_\\-]", "");
        if (safe.isEmpty()) return;
        // The origin is read on the calling thread before the worker starts, so the check uses the
        // value stored at call time.
        final String origin = getCloudOrigin();
        new Thread(() -> {
            JSONObject r = clientUpdate.check(origin);
            final String json = r.toString();
            activity.runOnUiThread(() -> {
                if (!(activity instanceof MainActivity)) return;
                android.webkit.WebView wv = ((MainActivity) activity).getBridge().getWebView();
                // Same call-then-delete pattern as scanAsync, but against the __qbUpdCbs registry
                // and with the check result as a raw JSON object.
                String js = "(function(){var c=window.__qbUpdCbs&&window.__qbUpdCbs["
                        + JSONObject.quote(safe) + "];if(typeof c==='function'){try{c("
                        + json + ")}catch(e){}delete window.__qbUpdCbs["
                        + JSONObject.quote(safe) + "];}})()";
                wv.evaluateJavascript(js, null);
            });
        }, "qb-update-check").start();
    }

    @JavascriptInterface
    public void startNativeUpdate() {
        // Uses the stored cloud origin, or the default when none was saved.
        clientUpdate.start(getCloudOrigin());
    }

    @JavascriptInterface
    public void relaunchNativeUpdate() {
        // The relaunch is posted to the UI thread.
        activity.runOnUiThread(clientUpdate::relaunch);
    }

    /** Запомнить отложенный LAN join, который оболочка заберёт через takePendingLanJoin(). */
    public static void putPendingLanJoin(Context ctx, String url) {
        // Static so code holding only a Context can queue a join; null or empty URLs are ignored
        // and a new URL replaces any earlier one.
        if (ctx == null || url == null || url.isEmpty()) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_PENDING_LAN, url).apply();
    }

    /** Выдать и СРАЗУ очистить pending LAN join ("" если нет). */
    @JavascriptInterface
    public String takePendingLanJoin() {
        SharedPreferences sp = prefs();
        // Read then removed, so a second call returns an empty string until putPendingLanJoin
        // stores another URL.
        String u = sp.getString(KEY_PENDING_LAN, "");
        sp.edit().remove(KEY_PENDING_LAN).apply();
        return u != null ? u : "";
    }
}

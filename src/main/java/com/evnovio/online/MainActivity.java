package com.evnovio.online;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.List;

import org.json.JSONObject;

/**
 * Оболочка Capacitor: WebView с шеллом из бандла и инъекцией JS-моста EvnoVioNative.
 */
public class MainActivity extends BridgeActivity {
    private QbDownload qbDownload;
    private QbOauth qbOauth;
    private QbPtr qbPtr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because Capacitor builds the bridge
        // and its plugin list there. A plugin registered later is not part of the bridge.
        registerPlugin(LanInfoPlugin.class);
        qbOauth = new QbOauth(this);
        qbPtr = new QbPtr(this);
        super.onCreate(savedInstanceState);
        // Системные панели окрашиваются под фон игры.
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.parseColor(CHROME_COLOR));
        w.setNavigationBarColor(Color.parseColor(CHROME_COLOR));

        // Полноэкранный игровой режим сразу при запуске.
        enterGameMode();
        // getBridge() is only usable after super.onCreate has built the bridge.
        WebView webView = getBridge().getWebView();
        // Без оверскрола у края контента.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Ручной pull-to-refresh вешается на WebView.
        qbPtr.attach(webView);
        // Базовый нативный мост.
        webView.addJavascriptInterface(new EvnoVioNative(this), "EvnoVioNative");
        // Нативные push-уведомления.
        webView.addJavascriptInterface(new QbPush(this), "EvnoVioPushNative");
        // Нативный вход через OAuth.
        webView.addJavascriptInterface(qbOauth, "EvnoVioOauthNative");
        // Сохранение файлов по URL.
        webView.addJavascriptInterface(qbDownload = new QbDownload(this), "EvnoVioDownloadNative");
        // Печать.
        webView.addJavascriptInterface(new QbPrint(this, webView), "EvnoVioPrintNative");
        // Останавливаем текущую загрузку и грузим шелл из бандла (boot.html).
        webView.stopLoading();
        webView.loadUrl("https://localhost/boot.html");
        // JS-мост внедряется в начале и по окончании загрузки каждой страницы;
        // __QB_NATIVE_INJECTED__ защищает от повторной установки нативной части.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // Новая страница: сбрасываем состояние загрузок и pull-to-refresh прошлой страницы.
                if (qbDownload != null) qbDownload.resetForNewPage();
                if (qbPtr != null) qbPtr.resetForNewPage();
                // The push and OAuth wrappers sit before the __QB_NATIVE_INJECTED__ check, so
                // every injection redefines them. The flag lives on window, so a new page gets the
                // LAN and evnovioDesktop part once again. Each async call stores a callback
                // under an id, such as 'p' plus base-36 time plus random digits, in
                // window.__qbPushCbs, __qbOauthCbs, __qbLanCbs or __qbUpdCbs. The native side
                // answers through that id.
                view.evaluateJavascript(INJECT_JS, null);
            }
            @Override
            public void onPageLoaded(WebView view) {
                // Injecting again after load restores the wrappers if the page replaced window
                // objects during load. A second call skips the guarded part.
                view.evaluateJavascript(INJECT_JS, null);
            }
        });
        // Запуск из уведомления или по ссылке — переходим на целевой URL.
        applyNotifyUrl(getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // BridgeActivity's load() also hands the launch intent here from inside super.onCreate. That
        // cold start is handled at the end of onCreate, after boot.html is loaded, so it is skipped.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) return;
        // Уведомление или ссылка пришли в уже запущенное приложение.
        applyNotifyUrl(intent, true);
    }

    /** Переход по URL из уведомления (extra qb_notify_url) или из данных интента:
     *  evnovio://lan, evnovio://oauth?ott=... или путь обычной ссылки. */
    private void applyNotifyUrl(Intent intent, boolean alreadyRunning) {
        // No bridge means no WebView to navigate yet, so the intent is ignored.
        if (intent == null || getBridge() == null) return;
        // 1) Путь из уведомления.
        String url = intent.getStringExtra(QbPush.EXTRA_URL);
        if (url == null || url.isEmpty()) {
            // 2) Данные интента.
            Uri data = intent.getData();
            if (data == null) return;
            boolean isOauth = false;
            // evnovio://lan?... или evnovio://lan/<host>/<port>/<code> — подключение к игре по LAN.
            String lanUrl = lanPlayerUrlFromUri(data);
            if (lanUrl != null) {
                // Сохраняем для шелла и убираем данные из интента, чтобы не обработать их повторно.
                EvnoVioNative.putPendingLanJoin(this, lanUrl);
                // Clearing the data stops a later getIntent() or redelivery from queuing the same
                // join again.
                intent.setData(null);
                // On a cold start boot.html is already loading from onCreate and picks up the
                // pending join. Only a running app needs the reload.
                if (alreadyRunning) getBridge().getWebView().loadUrl("https://localhost/boot.html");
                return;
            }
            // 3) evnovio://oauth?ott=<OTT> — возврат после входа через OAuth.
            if ("evnovio".equals(data.getScheme()) && "oauth".equals(data.getHost())) {
                isOauth = true;
                String ott = data.getQueryParameter("ott");
                if (ott == null || ott.isEmpty()) return;
                // ott is percent-encoded so characters like & or = cannot add query parameters.
                url = "/app/oauth/finish?ott=" + Uri.encode(ott);
            } else {
                String deepLink = data.getPath();
                if (deepLink == null || deepLink.isEmpty()) return;
                String deepQ = data.getEncodedQuery();
                // For example, .../app/game?id=5 becomes "/app/game?id=5". The link's host is
                // dropped, and the query stays in its encoded form.
                url = (deepQ != null && !deepQ.isEmpty()) ? (deepLink + "?" + deepQ) : deepLink;
            }
            if (url.charAt(0) != '/') return;
            applyNotifyTarget(intent, url, isOauth);
            return;
        }
        if (url.charAt(0) != '/') return;
        applyNotifyTarget(intent, url, false);
    }

    /** Загружает путь url на origin шелла; OAuth всегда идёт на https://localhost. */
    private void applyNotifyTarget(Intent intent, String url, boolean isOauth) {
        // Both the extra and the data are cleared so the same target is not opened twice.
        intent.removeExtra(QbPush.EXTRA_URL); // не обрабатывать повторно
        intent.setData(null);
        final String base = isOauth ? "https://localhost"
                            : ("local".equals(EvnoVioNative.savedMode(this)) ? "http://127.0.0.1:17890" : "https://localhost");
        getBridge().getWebView().loadUrl(base + url);
    }

    /** evnovio://lan?host=&port=&code= (или evnovio://lan/<host>/<port>/<code>) →
     *  http://127.0.0.1:17890/player/<code>?lanHost=&lanPort=; порт по умолчанию 17890. */
    private String lanPlayerUrlFromUri(Uri u) {
        if (u == null) return null;
        if (!"evnovio".equals(u.getScheme())) return null;
        if (!"lan".equals(u.getHost())) return null;
        String qHost = u.getQueryParameter("host");
        String qPort = u.getQueryParameter("port");
        String code = u.getQueryParameter("code");
        List<String> segs = u.getPathSegments();
        // Query values take priority. If either host or code is missing, all three are taken from
        // the first three path segments, which also replaces a query port. Further segments are
        // ignored.
        if ((qHost == null || qHost.isEmpty()) || (code == null || code.isEmpty())) {
            if (segs != null && segs.size() >= 3) {
                qHost = segs.get(0);
                qPort = segs.get(1);
                code = segs.get(2);
            }
        }
        if (qHost == null || qHost.isEmpty() || code == null || code.isEmpty()) return null;
        if (qPort == null || qPort.isEmpty()) qPort = "17890";
        // The page is always loaded from the local server. The remote host and port are passed
        // only as parameters.
        return "http://127.0.0.1:17890/player/" + Uri.encode(code)
                + "?lanHost=" + Uri.encode(qHost)
                + "&lanPort=" + Uri.encode(qPort);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // QbPush gets the result too, so a pending push permission request from JS can resolve.
        QbPush.onRequestPermissionsResult(requestCode, grantResults);
    }

    /** Перейти в шелл в этом же окне: online → /app/desktop, иначе boot.html из бандла. */
    void navigateShell(String target) {
        if (getBridge() == null) return;
        // Any value other than "online", including null, falls back to boot.html.
        if ("online".equals(target)) getBridge().getWebView().loadUrl("https://localhost/app/desktop");
        else getBridge().getWebView().loadUrl("https://localhost/boot.html");
    }

    /** Открывает демо: узнаёт код игрока у локального сервера и грузит его страницу плеера. */
    void openDemoScreen() {
        // The probe makes a network request, so it runs off the UI thread. If there is no answer
        // or no playerCode, nothing happens.
        new Thread(() -> {
            JSONObject meta = LanScanner.probeHost("127.0.0.1", 1500);
            if (meta == null) return;
            String code = meta.optString("playerCode", "");
            if (code.isEmpty()) return;
            String demoUrl = "http://127.0.0.1:17890/player/" + code;
            // loadUrl must run on the UI thread. The bridge is checked again because the activity
            // may be gone by then.
            runOnUiThread(() -> {
                if (getBridge() != null) getBridge().getWebView().loadUrl(demoUrl);
            });
        }, "qb-open-demo").start();
    }

    // Полноэкранный игровой режим: контент под вырезом и под системными панелями,
    // панели скрыты и временно показываются свайпом от края.
    private void enterGameMode() {
        Window w = getWindow();
        // layoutInDisplayCutoutMode exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams wlp = w.getAttributes();
            wlp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(wlp);
        }
        // With this off, content is laid out under the status and navigation bars instead of being
        // inset by them.
        WindowCompat.setDecorFitsSystemWindows(w, false);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        // Свайп временно показывает панели поверх игры.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onResume() {
        // The system may show the bars again while the app is in the background, so the mode is
        // reapplied.
        super.onResume();
        // Переприменяем полноэкранный режим при возврате.
        enterGameMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and the notification shade restore the bars, so hiding is reapplied whenever
        // focus returns.
        if (hasFocus) enterGameMode();
    }

    /**
     * Parsed with Color.parseColor at startup. It must stay in #RRGGBB or #AARRGGBB form, or
     * onCreate throws.
     */
    static final String CHROME_COLOR = "#1a1822"; // цвет системных панелей

    // JS-мост, внедряемый в каждую страницу: обёртки над нативными интерфейсами.
    static final String INJECT_JS = "(function(){"
        // Push-уведомления (QbPush): колбэки по id.
        + "window.__qbPushCbs=window.__qbPushCbs||{};"
        + "window.EvnoVioPush={"
        + "requestPermission:function(){return new Promise(function(res){var id='p'+Date.now().toString(36)+Math.random().toString(36).slice(2);window.__qbPushCbs[id]=function(v){res(v)};try{window.EvnoVioPushNative.requestPermission(id)}catch(e){res('denied')}});},"
        + "permission:function(){try{return window.EvnoVioPushNative.getPermission()}catch(e){return 'denied'}},"
        + "show:function(t,b,u){try{window.EvnoVioPushNative.show(t||'',b||'',u||'')}catch(e){}},"
        + "configure:function(pid){return new Promise(function(res){var id='c'+Date.now().toString(36)+Math.random().toString(36).slice(2);window.__qbPushCbs[id]=function(v){res(v)};try{window.EvnoVioPushNative.configure(pid||'',id)}catch(e){res('error')}});},"
        + "getToken:function(){return new Promise(function(res){var id='t'+Date.now().toString(36)+Math.random().toString(36).slice(2);window.__qbPushCbs[id]=function(v){res(v)};try{window.EvnoVioPushNative.getToken(id)}catch(e){res('')}});}"
        + "};"
        // Нативный вход через OAuth (QbOauth).
        + "window.__qbOauthCbs=window.__qbOauthCbs||{};"
        + "window.EvnoVioOauth={"
        + "available:function(){try{return !!window.EvnoVioOauthNative}catch(e){return false}},"
        + "hasApp:function(p){try{return window.EvnoVioOauthNative.hasApp(p||'')==='1'}catch(e){return false}},"
        + "getVkClientId:function(){try{return String(window.EvnoVioOauthNative.getVkClientId()||'')}catch(e){return ''}},"
        + "openExternal:function(u){try{window.EvnoVioOauthNative.openExternal(u||'')}catch(e){}},"
        + "login:function(p,clientId){return new Promise(function(res){var id='o'+Date.now().toString(36)+Math.random().toString(36).slice(2);window.__qbOauthCbs[id]=function(v){try{res(typeof v==='string'?JSON.parse(v):v)}catch(e){res({ok:false,reason:'parse'})}};try{window.EvnoVioOauthNative.login(p||'',clientId||'',id)}catch(e){res({ok:false,reason:'bridge'})}});}"
        + "};"

        + "if(window.__QB_NATIVE_INJECTED__)return;"
        // Без нативного моста остальное не ставим.
        + "var N=window.EvnoVioNative;if(!N)return;"
        + "window.__QB_NATIVE_INJECTED__=true;"
        + "window.__qbLanCbs=window.__qbLanCbs||{};"
        + "window.EvnoVioLan={"
        + "scan:function(ms){return new Promise(function(res){var id='s'+Date.now().toString(36)+Math.random().toString(36).slice(2);window.__qbLanCbs[id]=function(t){res(Array.isArray(t)?t:[])};try{N.scanAsync(ms||7000,id)}catch(e){try{res(JSON.parse(N.scan(ms||7000)||'[]'))}catch(e2){res([])}}});},"
        + "getLocalIp:function(){try{return N.getLocalIp()||''}catch(e){return ''}}"
        + "};"
        + "if(!window.evnovioDesktop){"
        + "window.evnovioDesktop={"
        + "isDesktop:true,"
        + "clientVersion:(function(){try{return N.getClientVersion()||''}catch(e){return ''}})(),"
        + "getMode:function(){return Promise.resolve(N.getMode())},"
        + "getBootstrap:function(){return Promise.resolve(null)},"
        // Перед сменой режима передаём нативу токен и origin облачной сессии.
        + "setMode:function(m){try{if(N.setCloudSession){var t='';var o='';try{t=localStorage.getItem('qbCloudToken')||localStorage.getItem('token')||'';o=localStorage.getItem('qbCloudOrigin')||'';}catch(e){}try{if((!o||o.indexOf('localhost')>=0||o.indexOf('127.0.0.1')>=0||o.indexOf('10.0.2.2')>=0)&&N.getCloudOrigin)o=N.getCloudOrigin()||o;}catch(e2){}N.setCloudSession(t,o);}}catch(e3){}N.setMode(m);return Promise.resolve(m)},"
        + "openDemo:function(){N.openDemo();return Promise.resolve()},"
        + "toggleFullscreen:function(){return Promise.resolve(false)},"
        + "getFullscreen:function(){return Promise.resolve(false)},"
        + "setFullscreen:function(){return Promise.resolve(false)},"
        + "openExternal:function(u){try{if(window.EvnoVioOauthNative){window.EvnoVioOauthNative.openExternal(u||'');return Promise.resolve(true)}}catch(e){}return Promise.resolve(false)},"
        + "ensureLocalServer:function(){try{var r=JSON.parse(N.ensureLocalServer()||'{}');return Promise.resolve({port:r.port||17890,masterToken:r.masterToken||''})}catch(e){return Promise.resolve({port:17890,masterToken:''})}},"
        + "quit:function(){N.quit();return Promise.resolve()},"
        + "getClientVersion:function(){try{return Promise.resolve(N.getClientVersion()||'')}catch(e){return Promise.resolve('')}},"
        // Обновление нативного клиента.
        + "checkNativeUpdate:function(){return new Promise(function(res){window.__qbUpdCbs=window.__qbUpdCbs||{};var id='u'+Date.now().toString(36)+Math.random().toString(36).slice(2);window.__qbUpdCbs[id]=function(t){res(t&&typeof t==='object'?t:{available:false})};try{N.checkNativeUpdateAsync(id)}catch(e){res({available:false})}})},"
        + "startNativeUpdate:function(){try{N.startNativeUpdate();return Promise.resolve()}catch(e){return Promise.reject(e)}},"
        + "relaunchNativeUpdate:function(){try{N.relaunchNativeUpdate();return Promise.resolve()}catch(e){return Promise.reject(e)}},"
        + "onNativeUpdateProgress:function(cb){window.__qbNativeUpdateProgress=function(p){try{cb(p)}catch(e){}};return function(){window.__qbNativeUpdateProgress=null}}"
        + "};"
        // Флаг нативного шелла.
        + "window.__QB_DESKTOP__=true;"
        + "}"
        + "})();";
}

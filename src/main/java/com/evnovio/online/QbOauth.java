/*
 * Lets page script run an OAuth sign-in through the VK ID SDK or the Yandex SDK and receive the
 * token back as JSON. Script calls login with a callback id. That id waits in pendingCb while the
 * SDK flow runs, and every outcome goes through finishPending, which clears it and hands the JSON
 * to finishJson. finishJson runs script in the bridge WebView that looks up the matching function
 * in window.__qbOauthCbs, calls it and deletes it. BRIDGE_JS sets up that table and a
 * promise-based wrapper around the native methods.
 */
package com.evnovio.online;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.BridgeActivity;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.VKIDUser;
import com.vk.id.auth.AuthCodeData;
import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;
import com.yandex.authsdk.YandexAuthLoginOptions;
import com.yandex.authsdk.YandexAuthOptions;
import com.yandex.authsdk.YandexAuthResult;
import com.yandex.authsdk.YandexAuthSdk;
import com.yandex.authsdk.YandexAuthToken;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * External OAuth via the VK ID SDK and the Yandex SDK, exposed to the WebView as a JavaScript interface.
 */
public final class QbOauth {
  private static final String TAG = "QbOauth";
  /**
   * Probed only for the log lines in hasApp and startVk.
   */
  private static final String[] VK_PACKAGES = {"com.vkontakte.android", "com.vk.vkclient"};
  /**
   * Probed only for the log lines in hasApp and startYandex.
   */
  private static final String[] YANDEX_PACKAGES = {
    "com.yandex.browser",
    "ru.yandex.searchplugin",
    "com.yandex.searchapp",
    "ru.yandex.mail",
    "ru.yandex.disk",
    "ru.yandex.yandexmaps",
    "ru.yandex.yandexnavi",
    "ru.yandex.taxi"
  };

  private final AppCompatActivity activity;
  private final ActivityResultLauncher<YandexAuthLoginOptions> yandexLauncher;
  /**
   * Sanitized callback id of the single login in flight, or null; set in login's UI-thread task
   * and cleared by finishPending.
   */
  private String pendingCb;

  public QbOauth(AppCompatActivity activity) {
    this.activity = activity;
    ActivityResultLauncher<YandexAuthLoginOptions> yl = null;
    // Activity-result registration must happen before the activity is started, so this object has
    // to be built early; any failure leaves yandexLauncher null, which hasApp and startYandex
    // treat as unavailable.
    try {
      yl = activity.registerForActivityResult(
        YandexAuthSdk.create(new YandexAuthOptions(activity.getApplicationContext())).getContract(),
        this::handleYandexResult);
    } catch (Throwable t) {
      Log.e(TAG, "yandex register", t);
    }
    yandexLauncher = yl;
  }

  /**
   * Answers with the string "1" or "0" because the JS wrapper compares against '1'. For vk the
   * answer depends only on a numeric client id in resources, and for yandex only on the launcher
   * having registered. Package presence is only logged. A null or unknown provider gives "0".
   */
  @JavascriptInterface
  public String hasApp(String provider) {
    if (provider == null) return "0";
    if ("vk".equals(provider)) {
      boolean inSdk = !resolveVkClientId(null).isEmpty();
      boolean bin = anyPackageInstalled(VK_PACKAGES);
      Log.i(TAG, "hasApp vk sdk=" + inSdk + " installed=" + bin);
      return inSdk ? "1" : "0";
    }
    if ("yandex".equals(provider)) {
      boolean ok = yandexLauncher != null;
      boolean bin = anyPackageInstalled(YANDEX_PACKAGES);
      Log.i(TAG, "hasApp yandex sdk=" + ok + " installed=" + bin);
      return ok ? "1" : "0";
    }
    return "0";
  }

  /** Opens an external HTTPS (or loopback HTTP) URL in a real browser. */
  @JavascriptInterface
  public void openExternal(String url) {
    if (url == null) return;
    final String raw = url.trim();
    if (raw.isEmpty()) return;
    // Parsing and launching run on the UI thread, because JavascriptInterface methods are invoked
    // off it.
    activity.runOnUiThread(() -> {
      Uri uri;
      try {
        uri = Uri.parse(raw);
      } catch (Throwable t) {
        Log.e(TAG, "openExternal parse", t);
        return;
      }
      String scheme = uri.getScheme();
      if (scheme == null) return;
      // Lowercasing makes the host match case-insensitive; a URL without a host becomes empty and
      // so never passes the http branch.
      String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
      boolean allowed = "https".equalsIgnoreCase(scheme)
        || ("http".equalsIgnoreCase(scheme) && ("127.0.0.1".equals(host) || "localhost".equals(host) || "10.0.2.2".equals(host)));
      if (!allowed) {
        Log.w(TAG, "openExternal blocked scheme=" + scheme);
        return;
      }
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        Log.i(TAG, "openExternal ok host=" + host);
      } catch (Throwable t) {
        Log.e(TAG, "openExternal", t);
      }
    });
  }

  /** VK OAuth app ID from strings.xml; empty if unset. */
  @JavascriptInterface
  public String getVkClientId() {
    // A missing resource or any other failure yields "", which resolveVkClientId then rejects as
    // non-numeric.
    try {
      String id = activity.getString(R.string.vk_oauth_android_client_id);
      return id == null ? "" : id.trim();
    } catch (Throwable t) {
      return "";
    }
  }

  @JavascriptInterface
  public void login(String provider, String clientId, String callbackId) {
    if (callbackId == null) return;
    // Keeps only letters, digits, underscore and hyphen, e.g. "o1a-b!" becomes "o1a-b". The ids
    // made by BRIDGE_JS already pass unchanged, so the later lookup finds them; an id that strips
    // to empty gets no reply at all.
    final String id = callbackId.replaceAll("[^a-zA-Z0-9_\\-]", "");
    if (id.isEmpty()) return;
    final String p = provider == null ? "" : provider;
    final String vkWebId = clientId == null ? "" : clientId.trim();
    activity.runOnUiThread(() -> {
      // A login still waiting is answered with "cancelled" before the new id replaces it, so the
      // older promise does not hang.
      if (pendingCb != null) {
        finishJson(pendingCb, fail("cancelled"));
        pendingCb = null;
      }
      pendingCb = id;
      if ("vk".equals(p)) {
        startVk(vkWebId);
      } else if ("yandex".equals(p)) {
        startYandex();
      } else {
        finishPending(fail("error"));
      }
    });
  }

  private boolean anyPackageInstalled(String[] packages) {
    PackageManager pm = activity.getPackageManager();
    for (String name : packages) {
      try {
        // getPackageInfo throws for an absent package, so the first package that resolves returns
        // true; an empty array gives false.
        pm.getPackageInfo(name, 0);
        return true;
      } catch (Throwable ignored) {
      }
    }
    return false;
  }

  /** Prefer string resource for VK ID SDK; fallback only if JS sent a numeric ID. */
  private String resolveVkClientId(String fallbackFromJs) {
    String fromRes = getVkClientId();
    if (fromRes.matches("\\d{1,20}")) {
      return fromRes;
    }
    if (fallbackFromJs != null && fallbackFromJs.matches("\\d{1,20}")) {
      return fallbackFromJs;
    }
    return "";
  }

  private void startVk(String clientIdFromJs) {
    // The resolved id is only checked and logged; authorize is called without it.
    String clientId = resolveVkClientId(clientIdFromJs);
    if (clientId.isEmpty()) {
      finishPending(fail("no_app"));
      return;
    }
    // Requests the email scope; any throw while building params or calling authorize answers
    // "no_app".
    try {
      Set<String> scopes = new HashSet<>();
      scopes.add("email");
      VKIDAuthParams.Builder builder = new VKIDAuthParams.Builder();
      builder.setScopes(scopes);
      VKIDAuthParams params = builder.build();
      Log.i(TAG, "vk start client_id=" + clientId + " fromJs=" + clientIdFromJs + " vkApp=" + anyPackageInstalled(VK_PACKAGES));
      VKID.Companion.getInstance().authorize(activity, vkAuthCallback, params);
    } catch (Throwable t) {
      Log.e(TAG, "vk authorize", t);
      finishPending(fail("no_app"));
    }
  }

  /**
   * Each handler ends the pending login through finishPending; a result arriving with no pending
   * id is dropped there.
   */
  private final VKIDAuthCallback vkAuthCallback = new VKIDAuthCallback() {
    @Override
    public void onAuth(@NonNull AccessToken token) {
      String access = token.getToken();
      if (access == null || access.isEmpty()) {
        finishPending(fail("error"));
        return;
      }
      long uid = token.getUserID();
      VKIDUser user = token.getUserData();
      String email = user != null ? user.getEmail() : null;
      Log.i(TAG, "vk auth ok uid=" + uid);
      // A uid of 0 or less is sent as empty and then omitted by ok, so the reply carries only ok
      // and accessToken.
      finishPending(ok(access, uid > 0 ? Long.toString(uid) : "", email == null ? "" : email));
    }

    @Override
    public void onFail(@NonNull VKIDAuthFail fail) {
      Log.e(TAG, "vk auth fail: " + fail.getDescription());
      // User cancellation maps to "cancelled", and every other failure maps to "error".
      if (fail instanceof VKIDAuthFail.Canceled) {
        finishPending(fail("cancelled"));
      } else {
        finishPending(fail("error"));
      }
    }

    @Override
    public void onAuthCode(@NonNull AuthCodeData authCodeData, boolean isCompletion) {
    }
  };

  private void startYandex() {
    // A null launcher means registration failed in the constructor. The result of a successful
    // launch arrives later in handleYandexResult.
    if (yandexLauncher == null) {
      finishPending(fail("no_app"));
      return;
    }
    try {
      YandexAuthLoginOptions options = new YandexAuthLoginOptions();
      Log.i(TAG, "yandex launch installed=" + anyPackageInstalled(YANDEX_PACKAGES));
      yandexLauncher.launch(options);
    } catch (Throwable t) {
      Log.e(TAG, "yandex launch", t);
      finishPending(fail("sdk"));
    }
  }

  /**
   * Success with a non-empty token answers ok with the token alone. Cancelled answers "cancelled".
   * Any other result, or a missing token, answers "error".
   */
  private void handleYandexResult(@NonNull YandexAuthResult result) {
    if (result instanceof YandexAuthResult.Success) {
      YandexAuthResult.Success success = (YandexAuthResult.Success) result;
      YandexAuthToken token = success.getToken();
      String value = token != null ? token.getValue() : "";
      if (value == null || value.isEmpty()) {
        finishPending(fail("error"));
        return;
      }
      finishPending(ok(value, "", ""));
      return;
    }
    if (result instanceof YandexAuthResult.Cancelled) {
      finishPending(fail("cancelled"));
      return;
    }
    finishPending(fail("error"));
  }

  /**
   * Adds userId and email only when non-empty. A JSON failure falls back to fail("error").
   */
  private JSONObject ok(String accessToken, String userId, String email) {
    try {
      JSONObject o = new JSONObject();
      o.put("ok", true);
      o.put("accessToken", accessToken);
      if (userId != null && !userId.isEmpty()) o.put("userId", userId);
      if (email != null && !email.isEmpty()) o.put("email", email);
      return o;
    } catch (Exception e) {
      return fail("error");
    }
  }

  /**
   * If put fails, an empty object is returned; script then sees no ok field.
   */
  private JSONObject fail(String reason) {
    try {
      JSONObject o = new JSONObject();
      o.put("ok", false);
      o.put("reason", reason);
      return o;
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  private void finishPending(JSONObject result) {
    // The id is read and cleared before replying, so a second result for the same flow finds null
    // and is discarded.
    String cb = pendingCb;
    pendingCb = null;
    if (cb != null) finishJson(cb, result);
  }

  private void finishJson(String callbackId, JSONObject result) {
    // evaluateJavascript must be called on the UI thread. Nothing happens unless the activity is a
    // Capacitor BridgeActivity with a WebView.
    activity.runOnUiThread(() -> {
      if (!(activity instanceof BridgeActivity)) return;
      BridgeActivity bridgeActivity = (BridgeActivity) activity;
      WebView wv = bridgeActivity.getBridge().getWebView();
      if (wv == null) return;
      // The JSON is serialized and then quoted as a string literal, so the callback receives text
      // that the BRIDGE_JS wrapper parses. Quoting the id keeps it a plain key.
      String arg = JSONObject.quote(result.toString());
      String cbJs = JSONObject.quote(callbackId);
      String code =
        "(function(){"
          + "var c=window.__qbOauthCbs&&window.__qbOauthCbs[" + cbJs + "];"
          + "if(typeof c==='function'){try{c(" + arg + ")}catch(e){}}"
          + "if(window.__qbOauthCbs){delete window.__qbOauthCbs[" + cbJs + "];}"
          + "})()";
      wv.evaluateJavascript(code, null);
    });
  }

  /**
   * Expects this object to be registered as window.EvnoVioOauthNative. The callback is stored
   * before the native login call so that a fast reply finds it. A throwing bridge resolves to
   * reason "bridge".
   */
  public static final String BRIDGE_JS =
    "window.__qbOauthCbs=window.__qbOauthCbs||{};"
      + "window.EvnoVioOauth={"
      + "available:function(){try{return !!window.EvnoVioOauthNative}catch(e){return false}},"
      + "hasApp:function(p){try{return window.EvnoVioOauthNative.hasApp(p||'')==='1'}catch(e){return false}},"
      + "getVkClientId:function(){try{return String(window.EvnoVioOauthNative.getVkClientId()||'')}catch(e){return ''}},"
      + "openExternal:function(u){try{window.EvnoVioOauthNative.openExternal(u||'')}catch(e){}},"
      + "login:function(p,clientId){"
      + "return new Promise(function(res){"
      + "var id='o'+Date.now().toString(36)+Math.random().toString(36).slice(2);"
      + "window.__qbOauthCbs[id]=function(v){"
      + "try{res(typeof v==='string'?JSON.parse(v):v)}catch(e){res({ok:false,reason:'parse'})}"
      + "};"
      + "try{window.EvnoVioOauthNative.login(p||'',clientId||'',id)}"
      + "catch(e){res({ok:false,reason:'bridge'})}"
      + "});"
      + "}"
      + "};";
}

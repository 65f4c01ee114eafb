/*
 * Stand-in for the device that hosts the app (Robolectric plays it here): the host's part of starting
 * MainActivity and of loading a page, which a device and its WebView do by themselves.
 */
package com.evnovio.host;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnovio.online.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public final class Device {
    private Device() {
    }

    /** Starts MainActivity from the launcher (intent null) or from the given intent. */
    public static ActivityController<MainActivity> start(Intent intent) {
        // Capacitor checks the installed WebView's version, which a device reports.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** What the WebView reports while it loads its current URL: the page started, then finished. */
    public static void loadPage(MainActivity activity) {
        WebView view = activity.getBridge().getWebView();
        ShadowScriptWebView shadow = Shadow.extract(view);
        WebViewClient client = shadow.getWebViewClient();
        String url = shadow.getLastLoadedUrl();
        shadow.progress = 0;
        client.onPageStarted(view, url, null);
        shadow.progress = 100;
        client.onPageFinished(view, url);
    }
}

/*
 * Part of the host stand-in (see Device): a device's WebView runs every script that the app
 * evaluates and reports how far its page has loaded; Robolectric's keeps only the last script and
 * reports no progress, so this one keeps every script, in order, and the progress that Device sets.
 */
package com.evnovio.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    public volatile int progress;

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}

package com.evnovio.online;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evnovio.host.Device;
import com.evnovio.host.ShadowScriptWebView;

import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Starts the app as the host does, plays the page's calls and reads what the app sends back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity app;

    MainActivity start(Intent intent) {
        controller = Device.start(intent);
        return app = controller.get();
    }

    WebView web() {
        return app.getBridge().getWebView();
    }

    @SuppressWarnings("unchecked")
    <T> T js(String name) {
        return (T) shadowOf(web()).getJavascriptInterface(name);
    }

    String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    List<String> scripts() {
        return ((ShadowScriptWebView) Shadow.extract(web())).scripts;
    }

    /** Runs the main looper until the app has evaluated a script holding text, and returns it. */
    String awaitScript(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : scripts()) if (s.contains(text)) return s;
        }
        fail("no script with " + text + " in " + scripts());
        return null;
    }
}

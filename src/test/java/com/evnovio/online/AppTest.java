package com.evnovio.online;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evnovio.host.Device;
import com.evnovio.host.ShadowScriptWebView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;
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

    /** Runs the main looper, for work that other threads post to it, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The first script that the app evaluated holding text. */
    String awaitScript(String text) throws InterruptedException {
        await(() -> scripts().stream().anyMatch(s -> s.contains(text)));
        return scripts().stream().filter(s -> s.contains(text)).findFirst().get();
    }

    /** The value that the app handed the page's callback window[map][id]. */
    Object answer(String map, String id) throws Exception {
        String s = awaitScript("window." + map + "[\"" + id + "\"]");
        return new JSONTokener(s.substring(s.indexOf("try{c(") + 6, s.indexOf(")}catch"))).nextValue();
    }

    /** Each native object that the script calls is one that the app registered on the WebView. */
    void assertObjectsRegistered(String script) {
        Matcher m = Pattern.compile("window\\.(\\w+Native)\\.").matcher(script);
        while (m.find()) assertNotNull(m.group(1), js(m.group(1)));
    }
}

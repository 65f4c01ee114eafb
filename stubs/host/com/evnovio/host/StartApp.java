/*
 * The app's start on this machine (README): Robolectric, the host here, builds the real EvnoVioApp
 * and MainActivity from the manifest, with the stand-in table server on 127.0.0.1, and this prints
 * what the WebView loaded and the interfaces that the app put on it.
 */
package com.evnovio.host;

import static org.robolectric.Shadows.shadowOf;

import com.evnovio.online.EvnoVioNative;
import com.evnovio.online.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (TableServer table = new TableServer("127.0.0.1")) {
            MainActivity app = Device.start(null).get();
            Device.loadPage(app);
            ShadowWebView web = shadowOf(app.getBridge().getWebView());
            System.out.println("application: " + app.getApplication().getClass().getName());
            System.out.println("loaded: " + web.getLastLoadedUrl());
            System.out.println("plugin LanInfo: " + app.getBridge().getPlugin("LanInfo").getInstance().getClass().getName());
            for (String name : new String[] {"EvnoVioNative", "EvnoVioPushNative", "EvnoVioOauthNative",
                    "EvnoVioDownloadNative", "EvnoVioPrintNative", "EvnoVioPtrNative"}) {
                System.out.println("interface " + name + ": " + web.getJavascriptInterface(name).getClass().getName());
            }
            System.out.println("scripts evaluated on page start and load: " + ((ShadowScriptWebView) web).scripts.size());
            System.out.println("local table server: " + ((EvnoVioNative) web.getJavascriptInterface("EvnoVioNative")).ensureLocalServer());
        }
    }
}

package com.evnovio.online;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class DeepLinkTest extends AppTest {
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void lanJoinOnColdStartIsHandedOutOnce() {
        start(link("evnovio://lan?host=192.168.1.5&code=AB%20C"));
        assertEquals("https://localhost/boot.html", loaded());
        EvnoVioNative n = js("EvnoVioNative");
        assertEquals("http://127.0.0.1:17890/player/AB%20C?lanHost=192.168.1.5&lanPort=17890", n.takePendingLanJoin());
        assertEquals("", n.takePendingLanJoin());
    }

    @Test
    public void lanJoinByPathReloadsTheRunningShell() {
        start(null);
        web().loadUrl("https://localhost/app/desktop");
        controller.newIntent(link("evnovio://lan/10.0.0.7/17891/XY?host=&code="));
        assertEquals("https://localhost/boot.html", loaded());
        assertEquals("http://127.0.0.1:17890/player/XY?lanHost=10.0.0.7&lanPort=17891",
                ((EvnoVioNative) js("EvnoVioNative")).takePendingLanJoin());
    }

    @Test
    public void oauthReturnFinishesOnTheShellWithTheOttEncoded() {
        start(null);
        controller.newIntent(link("evnovio://oauth?ott=a%26b%3Dc"));
        assertEquals("https://localhost/app/oauth/finish?ott=a%26b%3Dc", loaded());
    }

    @Test
    public void linksAndTapsOpenTheirPath() {
        start(link("evnovio://open/app/game?id=5"));
        assertEquals("https://localhost/app/game?id=5", loaded());
        ((EvnoVioNative) js("EvnoVioNative")).setMode("local");
        controller.newIntent(new Intent().putExtra("qb_notify_url", "/app/x"));
        assertEquals("http://127.0.0.1:17890/app/x", loaded());
    }

    @Test
    public void notificationTapOnColdStartOpensItsPath() {
        start(new Intent().putExtra("qb_notify_url", "/app/x"));
        assertEquals("https://localhost/app/x", loaded());
    }

    @Test
    public void badLinksLoadNothing() {
        start(null);
        for (Intent bad : new Intent[] {link("evnovio://lan?host=h"), link("evnovio://oauth"), link("evnovio://open"),
                new Intent().putExtra("qb_notify_url", "app/x")}) {
            controller.newIntent(bad);
            assertEquals("https://localhost/boot.html", loaded());
        }
    }
}

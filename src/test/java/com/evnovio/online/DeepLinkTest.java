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
    public void notifyUrlColdStart() {
        start(new Intent().putExtra("qb_notify_url", "/app/x"));
        assertEquals("https://localhost/app/x", loaded());
    }

    @Test
    public void pathLinkColdStart() {
        start(link("evnovio://open/app/game?id=5"));
        assertEquals("https://localhost/app/game?id=5", loaded());
    }
}

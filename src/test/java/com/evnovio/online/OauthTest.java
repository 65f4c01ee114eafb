package com.evnovio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.yandex.authsdk.YandexAuthSdk;

import org.json.JSONObject;
import org.junit.Test;

public class OauthTest extends AppTest {
    QbOauth oauth;

    JSONObject result(String id) throws Exception {
        return new JSONObject((String) answer("__qbOauthCbs", id));
    }

    void startOauth() {
        start(null);
        oauth = js("EvnoVioOauthNative");
    }

    @Test
    public void providersAndClientId() {
        startOauth();
        assertEquals("0", oauth.hasApp("vk"));
        assertEquals("1", oauth.hasApp("yandex"));
        assertEquals("0", oauth.hasApp("google"));
        assertEquals("", oauth.getVkClientId());
    }

    @Test
    public void openExternalOnlyForHttpsAndLoopbackHttp() {
        startOauth();
        oauth.openExternal("ftp://files.example/a");
        oauth.openExternal("http://example.com/");
        assertNull(shadowOf(app).getNextStartedActivity());
        for (String url : new String[] {"https://example.com/a", "http://127.0.0.1:17890/x"}) {
            oauth.openExternal(url);
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void vkLoginNeedsANumericIdAndEndsCancelled() throws Exception {
        startOauth();
        oauth.login("vk", "abc", "o1");
        assertEquals("no_app", result("o1").getString("reason"));
        oauth.login("vk", "51234", "o2");
        JSONObject vk = result("o2");
        assertFalse(vk.getBoolean("ok"));
        assertEquals("cancelled", vk.getString("reason"));
    }

    @Test
    public void yandexLoginTakesTheSignInResult() throws Exception {
        startOauth();
        oauth.login("yandex", "", "o3");
        Intent signIn = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(YandexAuthSdk.ACTION_LOGIN, signIn.getAction());
        shadowOf(app).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(YandexAuthSdk.EXTRA_TOKEN, "ya-123"));
        JSONObject ok = result("o3");
        assertTrue(ok.getBoolean("ok"));
        assertEquals("ya-123", ok.getString("accessToken"));
        oauth.login("yandex", "", "o4");
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", result("o4").getString("reason"));
    }

    @Test
    public void aNewLoginCancelsThePendingOne() throws Exception {
        startOauth();
        oauth.login("yandex", "", "o5");
        oauth.login("mail", "", "o6");
        assertEquals("cancelled", result("o5").getString("reason"));
        assertEquals("error", result("o6").getString("reason"));
    }
}

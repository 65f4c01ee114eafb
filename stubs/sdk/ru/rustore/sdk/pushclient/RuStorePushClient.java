/*
 * Stand-in for the RuStore push SDK's client (not served by any registry here): the members that the
 * app calls. It keeps this install's push token, made once on the first request after init and
 * stored in the app's preferences; before init a token request fails, as the SDK's does.
 */
package ru.rustore.sdk.pushclient;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

import ru.rustore.sdk.pushclient.common.logger.Logger;
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;

public final class RuStorePushClient {
    public static final RuStorePushClient INSTANCE = new RuStorePushClient();

    private volatile Application application;

    private RuStorePushClient() {
    }

    public void init(Application application, String projectId, Logger logger) {
        this.application = application;
        logger.info("push client ready for project " + projectId);
    }

    public Task<String> getToken() {
        Application app = application;
        if (app == null) {
            return Task.failed(new RuStorePushClientException("push client is not initialized"));
        }
        synchronized (this) {
            SharedPreferences prefs = app.getSharedPreferences("ru.rustore.sdk.pushclient", 0);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
            }
            return Task.succeeded(token);
        }
    }
}

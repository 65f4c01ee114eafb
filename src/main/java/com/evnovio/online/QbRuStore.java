/*
 * Wraps the RuStore push client: init saves the project id in the qb_rustore preferences and then
 * starts the SDK, tryInitFromPrefs repeats that init at app start with the saved id, and getToken
 * serves a cached token or asks the SDK.
 */
package com.evnovio.online;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import ru.rustore.sdk.pushclient.RuStorePushClient;
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger;

/** RuStore push SDK: init и получение токена. */
public final class QbRuStore {
    private static final String TAG = "QbRuStore";
    static final String PREFS = "qb_rustore";
    static final String KEY_PROJECT = "project_id";

    /** Последний известный токен (из onNewToken или getToken). */
    private static volatile String lastToken = "";

    static void rememberToken(String token) {
        // Null or blank tokens are ignored, so a known token is never cleared.
        if (token == null) return;
        token = token.trim();
        if (token.isEmpty()) return;
        lastToken = token;
    }

    static void tryInitFromPrefs(Application app) {
        String pid = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PROJECT, "");
        if (pid != null && !pid.isEmpty()) {
            init(app, pid);
        }
    }

    static boolean init(Application app, String projectId) {
        if (projectId == null) return false;
        projectId = projectId.trim();
        if (projectId.isEmpty()) return false;

        // Saved before the SDK init, so even a failed init is retried from preferences on the next
        // launch.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PROJECT, projectId)
                .apply();

        try {
            // Throwable is caught, so errors raised by the SDK, not only exceptions, return false
            // instead of crashing.
            RuStorePushClient.INSTANCE.init(app, projectId, new DefaultLogger(TAG));
            Log.i(TAG, "init ok, projectId=" + projectId);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "init failed, projectId=" + projectId, t);
            return false;
        }
    }

    interface TokenCb {
        void onResult(String token);
    }

    /** Токен устройства: кешированный или запрошенный у SDK ("" при ошибке). */
    static void getToken(final TokenCb cb) {
        // A cached token answers synchronously on the caller's thread without contacting the SDK.
        if (!lastToken.isEmpty()) {
            cb.onResult(lastToken);
            return;
        }
        try {
            RuStorePushClient.INSTANCE.getToken().addOnSuccessListener(token -> {
                rememberToken(token);
                Log.i(TAG, "getToken ok, len=" + (token != null ? token.length() : 0));
                cb.onResult(token == null ? "" : token);
            }).addOnFailureListener(err -> {
                Log.w(TAG, "getToken failed", err);
                // Failures reach the callback as an empty string, never as null.
                cb.onResult("");
            });
        } catch (Throwable t) {
            Log.w(TAG, "getToken", t);
            cb.onResult("");
        }
    }
}

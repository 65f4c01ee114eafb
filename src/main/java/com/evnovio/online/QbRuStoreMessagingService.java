/*
 * Receives RuStore push client callbacks: a new token is cached through QbRuStore.rememberToken so
 * later getToken calls return it without asking the SDK, while incoming messages, deleted-message
 * notices and errors are only logged and no notification is posted here.
 */
package com.evnovio.online;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

/** Входящие RuStore push: запоминание токена и логирование событий. */
public class QbRuStoreMessagingService extends RuStoreMessagingService {
    private static final String TAG = "QbRuStorePush";

    @Override
    public void onNewToken(@NonNull String token) {
        Log.i(TAG, "onNewToken: len=" + token.length());
        // The new token replaces any cached one.
        QbRuStore.rememberToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        String title = message.getNotification() != null
                ? message.getNotification().getTitle() : null;
        Log.i(TAG, "onMessageReceived: id=" + message.getMessageId()
                + " hasNotification=" + (message.getNotification() != null)
                + " title=" + title
                + " data=" + message.getData());
    }

    @Override
    public void onDeletedMessages() {
        Log.w(TAG, "onDeletedMessages: некоторые push не были доставлены");
    }

    @Override
    public void onError(@NonNull List<? extends RuStorePushClientException> errors) {
        // Each error is logged separately with its stack trace.
        for (RuStorePushClientException e : errors) {
            Log.w(TAG, "onError: " + e.getClass().getSimpleName() + " " + e.getMessage(), e);
        }
    }
}

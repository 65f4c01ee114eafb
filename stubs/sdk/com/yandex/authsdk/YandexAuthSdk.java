/*
 * Stand-in for Yandex's auth SDK 3 (not served by any registry here): the members that the app calls.
 * A sign-in service is not rebuilt: the contract's intent asks for Yandex's sign-in screen, which is
 * not on this device; what comes back is turned into a result as the SDK does.
 */
package com.yandex.authsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public final class YandexAuthSdk {
    public static final String ACTION_LOGIN = "com.yandex.authsdk.action.LOGIN";
    public static final String EXTRA_TOKEN = "com.yandex.authsdk.EXTRA_TOKEN";

    private YandexAuthSdk() {
    }

    public static YandexAuthSdk create(YandexAuthOptions options) {
        return new YandexAuthSdk();
    }

    public ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> getContract() {
        return new ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            @Override
            public Intent createIntent(Context context, YandexAuthLoginOptions input) {
                return new Intent(ACTION_LOGIN);
            }

            @Override
            public YandexAuthResult parseResult(int resultCode, Intent intent) {
                String token = intent == null ? null : intent.getStringExtra(EXTRA_TOKEN);
                if (resultCode == Activity.RESULT_OK && token != null) {
                    return new YandexAuthResult.Success(new YandexAuthToken(token));
                }
                if (resultCode == Activity.RESULT_CANCELED) return new YandexAuthResult.Cancelled();
                return new YandexAuthResult.Failure();
            }
        };
    }
}

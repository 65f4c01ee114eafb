/* Stand-in for Yandex's auth SDK options (see YandexAuthSdk). */
package com.yandex.authsdk;

import android.content.Context;

public final class YandexAuthOptions {
    public YandexAuthOptions(Context context) {
    }
}

/* Stand-in for Yandex's auth SDK login options (see YandexAuthSdk). */
package com.yandex.authsdk;

public final class YandexAuthLoginOptions {
}

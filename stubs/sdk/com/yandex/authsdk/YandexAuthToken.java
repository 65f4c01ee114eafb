/* Stand-in for Yandex's auth SDK token (see YandexAuthSdk). */
package com.yandex.authsdk;

public final class YandexAuthToken {
    private final String value;

    public YandexAuthToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/* Stand-in for Yandex's auth SDK result (see YandexAuthSdk): success, cancel or failure. */
package com.yandex.authsdk;

public abstract class YandexAuthResult {
    private YandexAuthResult() {
    }

    public static final class Success extends YandexAuthResult {
        private final YandexAuthToken token;

        public Success(YandexAuthToken token) {
            this.token = token;
        }

        public YandexAuthToken getToken() {
            return token;
        }
    }

    public static final class Cancelled extends YandexAuthResult {
    }

    public static final class Failure extends YandexAuthResult {
    }
}

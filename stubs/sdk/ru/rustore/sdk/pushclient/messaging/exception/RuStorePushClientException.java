/* Stand-in for the RuStore push SDK's error type (see RuStorePushClient). */
package ru.rustore.sdk.pushclient.messaging.exception;

public class RuStorePushClientException extends RuntimeException {
    public RuStorePushClientException(String message) {
        super(message);
    }
}

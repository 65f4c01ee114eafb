/* Stand-in for the RuStore push SDK's logger type (see RuStorePushClient). */
package ru.rustore.sdk.pushclient.common.logger;

public interface Logger {
    void info(String message);
}

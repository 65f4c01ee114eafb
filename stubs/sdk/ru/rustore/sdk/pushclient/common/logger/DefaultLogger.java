/* Stand-in for the RuStore push SDK's default logger (see RuStorePushClient): logs under a tag. */
package ru.rustore.sdk.pushclient.common.logger;

import android.util.Log;

public final class DefaultLogger implements Logger {
    private final String tag;

    public DefaultLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void info(String message) {
        Log.i(tag, message);
    }
}

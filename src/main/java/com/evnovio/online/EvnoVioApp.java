package com.evnovio.online;

import android.app.Application;
import android.util.Log;

import com.vk.id.VKID;

/**
 * Application — единая точка входа для инициализации нативных SDK
 * (VK Identity, RuStore Push и т.п.).
 */
public class EvnoVioApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Канал push-уведомлений создаётся заранее; ensureChannel идемпотентен.
        QbPush.ensureChannel(this);
        QbRuStore.tryInitFromPrefs(this);
        try {
            // A VK ID init failure is logged, and app startup continues.
            VKID.Companion.init(this);
        } catch (Throwable t) {
            Log.e("EvnoVioApp", "VKID.init failed", t);
        }
    }
}

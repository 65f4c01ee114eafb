/*
 * Stand-in for the VK ID SDK (not served by any registry here): the members that the app calls. A
 * sign-in service is not rebuilt: no VK sign-in runs here, so authorize answers as when the user
 * closes the sign-in screen.
 */
package com.vk.id;

import android.app.Activity;
import android.content.Context;

import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

public final class VKID {
    public static final Companion Companion = new Companion();

    private static volatile VKID instance;

    public static final class Companion {
        private Companion() {
        }

        public void init(Context context) {
            instance = new VKID();
        }

        public VKID getInstance() {
            VKID vkid = instance;
            if (vkid == null) throw new IllegalStateException("VKID is not initialized");
            return vkid;
        }
    }

    private VKID() {
    }

    public void authorize(Activity activity, VKIDAuthCallback callback, VKIDAuthParams params) {
        callback.onFail(new VKIDAuthFail.Canceled("VK sign-in is not available here"));
    }
}

/* Stand-in for the VK ID SDK's sign-in parameters (see com.vk.id.VKID): no sign-in reads them here. */
package com.vk.id.auth;

import java.util.Set;

public final class VKIDAuthParams {
    private VKIDAuthParams() {
    }

    public static final class Builder {
        public Builder setScopes(Set<String> scopes) {
            return this;
        }

        public VKIDAuthParams build() {
            return new VKIDAuthParams();
        }
    }
}

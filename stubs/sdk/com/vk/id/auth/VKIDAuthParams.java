/* Stand-in for the VK ID SDK's sign-in parameters (see com.vk.id.VKID). */
package com.vk.id.auth;

import java.util.Set;

public final class VKIDAuthParams {
    private final Set<String> scopes;

    private VKIDAuthParams(Set<String> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {
        private Set<String> scopes;

        public Builder setScopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public VKIDAuthParams build() {
            return new VKIDAuthParams(scopes);
        }
    }
}

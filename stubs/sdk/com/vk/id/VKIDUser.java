/* Stand-in for the VK ID SDK's user data (see VKID). */
package com.vk.id;

public final class VKIDUser {
    private final String email;

    public VKIDUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}

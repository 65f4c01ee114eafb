/* Stand-in for the VK ID SDK's auth-code result (see com.vk.id.VKID); the app ignores it. */
package com.vk.id.auth;

public final class AuthCodeData {
}

/*
 * Gson request body for push registration; only the exposed token field is written.
 */
package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

/**
 * Body of PUT push/register.
 */
class RestRegistrationPushToken {
    @Expose
    private String token;

    RestRegistrationPushToken(String token) {
        this.token = token;
    }
}

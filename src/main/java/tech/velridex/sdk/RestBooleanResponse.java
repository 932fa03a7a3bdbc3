package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

/**
 * Answer of PUT push/register, and the body of every error response.
 */
class RestBooleanResponse {
    @Expose
    private Boolean success;

    @Expose
    private String error;

    public Boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}

package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A push message: the action (see PushActions) and the ids it is about.
 */
class PushVelridex {
    @Expose
    private String action;

    @Expose
    private List<Integer> data = new ArrayList<>();

    public String getAction() {
        return action;
    }

    public List<Integer> getData() {
        return data;
    }
}

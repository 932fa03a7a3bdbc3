package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Body for the PUT activation calls. actioned starts as false and resultId as 0, so an untouched
 * body still sends both.
 */
class RestVelridexActivatePayload {
    @Expose
    private Boolean actioned = false;

    @Expose
    private Date activationTime;

    @Expose
    private int resultId;

    public Boolean getActioned() { return actioned; }

    public void setActioned(Boolean actioned) { this.actioned = actioned; }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }
}

/*
 * Holds what a user is shown for one received payload. The id, title, message, URL, activation
 * time and payload type are fixed at construction. The call-to-action link and label and a closing
 * message are set afterwards through setters.
 */
package tech.velridex.sdk;

import java.util.Date;

/**
 * Utility class representing what will be shown to a user when
 * receiving a payload.
 */
class ModelPayloadItem {

    private int id;
    private String mMessage;
    private String mTitle;
    private String mUrl;
    private Date mActivationTime;
    /**
     * Values come from RestVelridexPayload.PayloadType.
     */
    private RestVelridexPayload.PayloadType mPayloadType;
    /**
     * These three stay null until their setters are called, since the constructor does not take
     * them.
     */
    private String ctaDeepLink;
    private String ctaLabel;
    private String closingMessage;

    public ModelPayloadItem(int id, String message, String title, String url, Date activationTime, RestVelridexPayload.PayloadType payloadType) {
        this.id = id;
        this.mMessage = message;
        this.mTitle = title;
        this.mUrl = url;
        // The Date is stored as given, so a caller that changes that object later also changes
        // this item's activation time.
        this.mActivationTime = activationTime;
        this.mPayloadType = payloadType;
    }

    public String getClosingMessage() {
        return closingMessage;
    }

    public void setClosingMessage(String closingMessage) {
        this.closingMessage = closingMessage;
    }

    public String getCtaDeepLink() {
        return ctaDeepLink;
    }

    public void setCtaDeepLink(String ctaDeepLink) {
        this.ctaDeepLink = ctaDeepLink;
    }

    public String getCtaLabel() {
        return ctaLabel;
    }

    public void setCtaLabel(String ctaLabel) {
        this.ctaLabel = ctaLabel;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public Date getActivationTime() {
        return mActivationTime;
    }

    public RestVelridexPayload.PayloadType getPayloadType() {
        return mPayloadType;
    }
}

/*
 * Gson model of an event's payload. The outer object carries the scheduling fields: event id,
 * activation, start time and end time. The nested Payload holds the content type and a Data block,
 * and every payload type uses that same block.
 */
package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * A payload of an event, with its activation and date window; its content is in {@link Payload}.
 */
class RestVelridexPayload {

    /**
     * Gson maps the type string onto these constants by name; a value outside them is read as
     * null.
     */
    enum PayloadType {
        MESSAGE, SILENT, IMAGE, VIDEO, AUDIO, SURVEY
    }

    /**
     * The payload record's own id; the nested Payload has a separate id field.
     */
    @Expose
    private int id;

    @Expose
    private String name;

    @Expose
    private int eventId;

    @Expose
    private RestVelridexVenue.Activation activation;

    /**
     * Both window dates stay null when the JSON lacks them.
     */
    @Expose
    private Date startTime;

    @Expose
    private Date endTime;

    @Expose
    private Payload payload;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getEventId() {
        return eventId;
    }

    public RestVelridexVenue.Activation getActivation() {
        return activation;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * The content shown to the user: its type and data.
     */
    static class Payload {
        @Expose
        private int id;

        @Expose
        private PayloadType type;

        @Expose
        private Data data;

        public int getId() {
            return id;
        }

        public PayloadType getType() {
            return type;
        }

        public Data getData() {
            return data;
        }
    }

    /**
     * One flat block for every payload type; any of title, message, url and the call-to-action
     * fields that are absent from the JSON stay null.
     */
    static class Data {
        @Expose
        private String title;

        @Expose
        private String message;

        @Expose
        private String url;

        @Expose
        private String ctaLabel;

        @Expose
        private String ctaDeepLink;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getUrl() {
            return url;
        }

        public String getCtaLabel() {
            return ctaLabel;
        }

        public String getCtaDeepLink() {
            return ctaDeepLink;
        }
    }
}

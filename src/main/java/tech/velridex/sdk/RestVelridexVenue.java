package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A venue from GET v2/venue/current: its polygon of locations and its events. Read and written
 * with RestVelridexRetrofitController.GSON, by the REST calls and by the SQLite cache alike.
 */
class RestVelridexVenue {

    /**
     * When an event's payload or survey fires: on entering the venue polygon, on leaving the
     * venue's geofence, or on a custom trigger that the SDK treats as entering.
     */
    enum Activation {
        ON_ENTER, ON_EXIT, CUSTOM
    }

    @Expose
    private int id;

    @Expose
    private String name;

    @Expose
    private List<Location> locations = new ArrayList<>();

    @Expose
    private List<Event> events = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public List<Event> getEvents() {
        return events;
    }

    /**
     * One corner of the venue polygon.
     */
    static class Location {
        @Expose
        private double latitude;

        @Expose
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * A campaign at a venue, with its payloads and surveys. GET event/{id} also carries the venue.
     */
    static class Event {
        @Expose
        private int id;

        @Expose
        private String name;

        @Expose
        private int venueId;

        @Expose
        private RestVelridexVenue venue;

        @Expose
        private Date startTime;

        @Expose
        private boolean paused;

        @Expose
        private List<RestVelridexPayload> payloads = new ArrayList<>();

        @Expose
        private List<RestVelridexSurvey> surveys = new ArrayList<>();

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getVenueId() {
            return venueId;
        }

        public void setVenueId(int venueId) {
            this.venueId = venueId;
        }

        public RestVelridexVenue getVenue() {
            return venue;
        }

        public Date getStartTime() {
            return startTime;
        }

        public boolean isPaused() {
            return paused;
        }

        public List<RestVelridexPayload> getPayloads() {
            return payloads;
        }

        public List<RestVelridexSurvey> getSurveys() {
            return surveys;
        }
    }
}

// Stand-in for Google Play services' Geofence (see LocationServices): a circle around a point.
package com.google.android.gms.location;

public class Geofence {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        transitionTypes = builder.transitionTypes;
    }

    Geofence(String requestId) {
        this(new Builder().setRequestId(requestId));
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Ignored, so fences here never expire; Play services drops a fence once this duration has
         * passed.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setNotificationResponsiveness(int responsivenessMillis) {
            return this;
        }

        /**
         * No check that an id, region and transition types were set; Play services' build throws
         * IllegalArgumentException when one is missing.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}

package com.google.android.gms.location;

/** Stand-in for Play services' Geofence: a circle and the transitions it reports. It never expires. */
public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private String requestId;
    double latitude;
    double longitude;
    float radius;
    int transitionTypes;

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * The duration is ignored, so a geofence here never expires, unlike Play services, which
         * drops it once the duration passes.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /** Each location update is checked as it comes. */
        public Builder setNotificationResponsiveness(int responsivenessMillis) {
            return this;
        }

        public Geofence build() {
            return geofence;
        }
    }
}

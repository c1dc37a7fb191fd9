package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' GeofencingRequest: geofences and the initial trigger. */
public class GeofencingRequest {
    /**
     * Only the enter trigger exists, while Play services also has exit and dwell.
     */
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences = new ArrayList<>();
    int initialTrigger;

    public static class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder setInitialTrigger(int initialTrigger) {
            request.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            request.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return request;
        }
    }
}

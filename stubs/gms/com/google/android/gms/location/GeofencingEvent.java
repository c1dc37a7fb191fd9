package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' GeofencingEvent: reads back the extras that GeofencingClient sends. */
public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "geofencing_error_code";
    static final String EXTRA_TRANSITION = "geofencing_transition";
    static final String EXTRA_REQUEST_IDS = "geofencing_request_ids";

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        // GeofencingClient here never writes an error code, so hasError stays false, whereas Play
        // services reports errors such as geofencing being unavailable.
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        geofenceTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}

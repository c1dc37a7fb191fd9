package com.seltetor.models.Geofence;

/** The signed-in member's geofence config, as the backend sends it. */
public class GeofenceConfig {
    private int clientId;
    private GeofenceRegion[] regions;

    public int getClientId() {
        return clientId;
    }

    public GeofenceRegion[] getRegions() {
        return regions;
    }
}

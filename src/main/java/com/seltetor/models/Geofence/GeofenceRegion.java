package com.seltetor.models.Geofence;

/** A club circle: master regions become system geofences, member regions are checked in GeofenceService. */
public class GeofenceRegion {
    private int id;
    private double centerLatitude;
    private double centerLongitude;
    private float radius;
    private boolean masterRegion;

    public int getId() {
        return id;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    /** In meters. */
    public float getRadius() {
        return radius;
    }

    public boolean isMasterRegion() {
        return masterRegion;
    }
}

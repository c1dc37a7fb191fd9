package com.google.android.gms.location;

/** Stand-in for Play services' LocationRequest: how often and after how far a fix is wanted. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long intervalMillis;
    float smallestDisplacementMeters;

    /** Fixes come from the GPS provider, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacementMeters = meters;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }
}

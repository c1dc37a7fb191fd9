package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Play services' LocationServices: the clients, on the platform's LocationManager. */
public class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) {
        return GeofencingClient.forProcess(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}

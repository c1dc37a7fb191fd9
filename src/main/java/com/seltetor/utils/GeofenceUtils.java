/*
 * The whole region array is stored as one Gson JSON string under GEOFENCE_REGIONS in the shared
 * settings file, and each read parses it back into a new list.
 */
package com.seltetor.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.seltetor.models.Geofence.GeofenceRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the geofence regions in the app's settings, where both the activity and the service read them. */
public class GeofenceUtils {
    private static final String GEOFENCE_REGIONS = "GEOFENCE_REGIONS";

    public static void saveGeofenceRegions(Context context, GeofenceRegion[] regions) {
        // apply writes to disk in the background, but reads in the same process see the new value
        // at once.
        context.getSharedPreferences(Utils.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(GEOFENCE_REGIONS, new Gson().toJson(regions)).apply();
    }

    public static List<GeofenceRegion> getGeofenceRegions(Context context) {
        String json = context.getSharedPreferences(Utils.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(GEOFENCE_REGIONS, null);
        if (json == null) return new ArrayList<>();
        // Each call returns a fresh mutable ArrayList, so callers can change it without affecting
        // the stored copy; when nothing has been saved, the result is an empty list.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, GeofenceRegion[].class)));
    }
}

package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play services' GeofencingClient, the device's geofencing service. One client keeps
 * the geofences of the process and checks its LocationManager's fixes against them: moving into or
 * out of a circle sends the geofence's PendingIntent with the extras that GeofencingEvent reads.
 */
public class GeofencingClient implements LocationListener {
    /**
     * Geofences live in this static field and vanish with the process, unlike Play services, which
     * keeps them outside the app's process until removed.
     */
    private static GeofencingClient processClient;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<PendingIntent, List<Geofence>> geofences = new LinkedHashMap<>();
    private final Set<Geofence> inside = new HashSet<>();

    private GeofencingClient(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }

    static GeofencingClient forProcess(Context context) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        if (processClient == null || processClient.locationManager != locationManager) {
            processClient = new GeofencingClient(context.getApplicationContext(), locationManager);
        }
        return processClient;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        Location last;
        try {
            if (geofences.isEmpty()) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
            }
            last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
        List<Geofence> entered = new ArrayList<>();
        for (Geofence geofence : request.geofences) {
            // A geofence whose request ID is already registered is added beside the old one,
            // whereas Play services replaces the old geofence.
            geofences.computeIfAbsent(pendingIntent, key -> new ArrayList<>()).add(geofence);
            if (last != null && contains(geofence, last)) {
                inside.add(geofence);
                if ((request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) entered.add(geofence);
            }
        }
        send(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        return new Task<>(null, null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        List<Geofence> removed = geofences.remove(pendingIntent);
        if (removed != null) inside.removeAll(removed);
        if (geofences.isEmpty()) locationManager.removeUpdates(this);
        return new Task<>(null, null);
    }

    @Override
    public void onLocationChanged(Location location) {
        for (Map.Entry<PendingIntent, List<Geofence>> entry : geofences.entrySet()) {
            List<Geofence> entered = new ArrayList<>();
            List<Geofence> exited = new ArrayList<>();
            for (Geofence geofence : entry.getValue()) {
                // Only enter and exit are detected here, while Play services can also report dwell
                // transitions.
                if (contains(geofence, location)) {
                    if (inside.add(geofence)) entered.add(geofence);
                } else if (inside.remove(geofence)) {
                    exited.add(geofence);
                }
            }
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }
    }

    private static boolean contains(Geofence geofence, Location location) {
        float[] meters = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, meters);
        return meters[0] <= geofence.radius;
    }

    private void send(PendingIntent pendingIntent, int transition, List<Geofence> triggering) {
        ArrayList<String> requestIds = new ArrayList<>();
        for (Geofence geofence : triggering) {
            if ((geofence.transitionTypes & transition) != 0) requestIds.add(geofence.getRequestId());
        }
        if (requestIds.isEmpty()) return;
        try {
            pendingIntent.send(context, 0, new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds));
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent has nobody left to tell.
        }
    }
}

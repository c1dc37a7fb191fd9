/*
 * Handles one geofence transition delivered by GeofenceManager's broadcast. It first runs in the
 * foreground, then reports each triggering master region to the server with saveMemberRegion. On
 * ENTER, once a report finishes, it starts high-accuracy location updates and reports an Enter for
 * each saved non-master region that a location fix falls inside; on EXIT it stops itself. The
 * location client and callback are kept in fields so that a later ENTER or onDestroy can remove
 * the earlier request. Geofencing errors and unexpected transitions stop the service at once.
 */
package com.seltetor.managers.Geofence;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.models.Geofence.RegionEvent;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.GeofenceUtils;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class GeofenceService extends Service {
    /**
     * Channel for the foreground notification; onStartCommand creates it on each start, and
     * creating a channel with an existing id does not duplicate it.
     */
    public static final String GEOFENCE_NOTIFICATION_CHANNEL_ID = "GEOFENCE_NOTIFICATION_CHANNEL_ID";
    public static final String GEOFENCE_NOTIFICATION_CHANNEL_NAME = "GeofenceServiceNotifications";

    /**
     * Kept together with locationCallback so stopManualLocationUpdates can cancel the active
     * request.
     */
    private FusedLocationProviderClient fusedLocationClient = null;
    private LocationCallback locationCallback = null;
    private GeofenceAPI geofenceAPI = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(GEOFENCE_NOTIFICATION_CHANNEL_ID, GEOFENCE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, GEOFENCE_NOTIFICATION_CHANNEL_ID);
        // Minimum priority keeps the required foreground notification unobtrusive.
        notification.setPriority(NotificationCompat.PRIORITY_MIN);
        // Must run soon after startForegroundService, or the system ends the app. The notification
        // id is a random number from 1 to 999: startForeground takes no 0.
        startForeground(new Random().nextInt(999) + 1, notification.build());

        geofenceAPI = new GeofenceAPI(this);
        // Reads the transition and triggering geofences that Play Services put into the broadcast
        // intent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Serialized once and attached to every log entry for this start.
        String eventJson = new Gson().toJson(geofencingEvent);

        if(geofencingEvent.hasError()) {
            geofenceAPI.logGeofenceProcess("Android GeofencingEvent Error","", null, eventJson);
            // 0 makes stopService call stopSelf() with no id, ending the service whatever other
            // starts are pending.
            stopService(0);
            return START_NOT_STICKY;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT
        ) {
            geofenceAPI.logGeofenceProcess("Android GeofencingEvent Unknown", "", null, eventJson);
            stopService(0);
            return START_NOT_STICKY;
        }

        geofenceAPI.logGeofenceProcess("Android GeofencingEvent Transition", geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Enter" : "Exit", null, eventJson);

        // One callback is shared by all triggering geofences. On ENTER, every finished save,
        // whether it succeeded or failed, restarts location updates; with two triggering regions,
        // the second result replaces the first request. On EXIT, stopSelf(startId) stops only if
        // no newer start has arrived.
        HttpCallback callback = new HttpCallback() {
            public void onSuccess(ModelResult modelResult) {
                geofenceAPI.logGeofenceProcess("Android SaveMasterRegion Success","", null, eventJson);
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    startManualLocationUpdates();
                } else {
                    stopService(startId);
                }
            }
            public void onFailure(int code, String message) {
                geofenceAPI.logGeofenceProcess("Android SaveMasterRegion Failure", "", null, eventJson);
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    startManualLocationUpdates();
                } else {
                    stopService(startId);
                }
            }
        };

        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            String requestId = geofence.getRequestId();
            RegionEvent regionEvent = RegionEvent.Unknown;
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                regionEvent = RegionEvent.Enter;
            } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                regionEvent = RegionEvent.Exit;
            }

            if( regionEvent == RegionEvent.Unknown) continue;

            geofenceAPI.logGeofenceProcess("Android SaveMasterRegion", regionEvent.name(), null, eventJson);
            // requestId is the master region id that GeofenceManager set on the geofence.
            geofenceAPI.saveMemberRegion(this, requestId, regionEvent, callback);
        }

        return START_NOT_STICKY;
    }


    private void startManualLocationUpdates() {
        // A later ENTER replaces the callback, so the earlier one is removed first.
        stopManualLocationUpdates();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // High accuracy, a fix about every 10 seconds, delivered only after moving at least 10
        // meters.
        LocationRequest locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setSmallestDisplacement(10)
                    .setInterval(10000);    // in milliseconds
        // Captured so the anonymous callback can pass the service as context.
        Context context = this;

        locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) return;
                    // Reads the regions saved by GeofenceManager.setUpRegions on every result, so
                    // a newer saved list is picked up.
                    List<GeofenceRegion> geofenceRegions = GeofenceUtils.getGeofenceRegions(context);
                    if( geofenceRegions == null || geofenceRegions.size()== 0) return;
                    // Only non-master regions are checked here; master regions are covered by the
                    // system geofences.
                    List<GeofenceRegion> memberRegions = geofenceRegions.stream()
                            .filter(x -> x.isMasterRegion() == false)
                            .collect(Collectors.toList());

                    if( memberRegions ==null || memberRegions.size()==0) return;

                    for (Location location : locationResult.getLocations()) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();

                        for (GeofenceRegion geofenceRegion : memberRegions) {
                            float[] results = new float[1];
                            // distanceBetween writes meters into results[0]. For example, with a
                            // radius of 50 and a distance of 42.3, the fix counts as inside and an
                            // Enter is reported, again on each later fix that is still inside.
                            Location.distanceBetween(
                                    latitude, longitude,
                                    geofenceRegion.getCenterLatitude(),
                                    geofenceRegion.getCenterLongitude(),
                                    results
                            );
                            if (results[0] <= geofenceRegion.getRadius()) {
                                geofenceAPI.logGeofenceProcess("Android SaveManualRegion", "Enter", new GeofenceRegion[] {geofenceRegion}, "");
                                HttpCallback callback = new HttpCallback() {
                                    public void onSuccess(ModelResult modelResult) {
                                        geofenceAPI.logGeofenceProcess("Android SaveManualRegion Success","Enter", new GeofenceRegion[] {geofenceRegion}, "");
                                    }
                                    public void onFailure(int code, String message) {
                                        geofenceAPI.logGeofenceProcess("Android SaveManualRegion Failure", "Enter", new GeofenceRegion[] {geofenceRegion}, "");
                                    }
                                };
                                geofenceAPI.saveMemberRegion(context, Integer.toString(geofenceRegion.getId()), RegionEvent.Enter, callback);
                            }
                        }
                    }
                }
            };

        // Updates are requested only when fine location is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }
    private void stopManualLocationUpdates() {
        // Called before each new request and when the service is destroyed.
        if( fusedLocationClient!= null && locationCallback != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
    }
    private void stopService(int startId) {
        geofenceAPI.logGeofenceProcess("Android GeofenceService Stop", "", null, "startId: "+startId);
        // A positive id stops the service only when it matches the latest start request; 0 stops
        // it unconditionally.
        if( startId > 0) {
            stopSelf(startId);
        }
        else {
            stopSelf();
        }
    }
    @Override
    public void onDestroy() {
        // Removes the location request, so the callback does not outlive the service.
        stopManualLocationUpdates();
        super.onDestroy();
    }
}

/*
 * Sets up geofence monitoring for a logged-in user and relays the transitions it fires.
 * setUpGeofence first clears old registrations, then fetches a GeofenceConfig from the server and
 * checks location permissions, either prompting for them or moving on to setUpRegions.
 * setUpRegions registers the master regions with the Play Services geofencing client through a
 * broadcast PendingIntent aimed at this same class. When a transition fires, onReceive hands the
 * intent to GeofenceService. The config, the cached PendingIntent and the alert flag live on the
 * instance, so setUpGeofence must have stored a config before setUpRegions can register anything,
 * and each step is logged through GeofenceAPI.logGeofenceProcess.
 */
package com.seltetor.managers.Geofence;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.geofence.GeofenceLocationPrompt;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.Geofence.GeofenceRegion;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.GeofenceUtils;
import com.seltetor.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GeofenceManager extends BroadcastReceiver {
    /**
     * Request code for the broadcast PendingIntent; reusing it with the same explicit intent and
     * FLAG_UPDATE_CURRENT yields a matching PendingIntent, so removeGeofences targets what
     * addGeofences registered.
     */
    private static final int GEOFENCE_PENDING_INTENT_REQUEST_CODE = 999;

    /**
     * Built lazily by getPendingIntent and shared by setUpRegions and removeMonitoredRegions.
     */
    private PendingIntent pendingIntent;
    /**
     * Set only in setUpGeofence's success callback, after the null and clientId checks;
     * setUpRegions returns early while it is null.
     */
    private GeofenceConfig geofenceConfig;
    private static GeofenceManager instance;

    public GeofenceConfig getGeofenceConfig() {
        return geofenceConfig;
    }
    public void setGeofenceConfig(GeofenceConfig geofenceConfig) {
        this.geofenceConfig = geofenceConfig;
    }
    public boolean isGeofenceAlertDisplayed() {
        return geofenceAlertDisplayed;
    }
    public void setGeofenceAlertDisplayed(boolean geofenceAlertDisplayed) {
        this.geofenceAlertDisplayed = geofenceAlertDisplayed;
    }
    /**
     * Becomes true once displayLocationPrompt has run, whether or not the prompt was shown, and
     * stays so until reset through the setter.
     */
    private boolean geofenceAlertDisplayed = false;
    /**
     * Null when built with the no-arg constructor; every method except onReceive uses it as
     * context, preference store or dialog host.
     */
    private MainActivity mainActivity;

    /**
     * Leaves mainActivity null; onReceive is the only method that works on such an instance, since
     * it uses only the context it is given.
     */
    public GeofenceManager() {

    }
    public GeofenceManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    /**
     * Later calls return that same instance, bound to the activity they give, so a recreated
     * activity replaces the destroyed one.
     */
    public static GeofenceManager getInstance(MainActivity mainActivity) {
        if (  instance == null){
            instance = new GeofenceManager(mainActivity);
        }
        // Re-bound on every call, even when the instance already exists.
        instance.mainActivity = mainActivity;
        return instance;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retargets the received intent to GeofenceService, so the geofencing extras added by Play
        // Services travel to the service unchanged.
        intent.setClass(context, GeofenceService.class);
        // From API 26 a background start must use startForegroundService, and the service must
        // then call startForeground promptly, which GeofenceService does at the start of
        // onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }
    public void setUpGeofence() {
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        geofenceAPI.logGeofenceProcess("Android SetUpGeofence", "", null, "");
        // Clears earlier registrations before any check, so when geofencing is off, the user is
        // logged out or the config is unusable, nothing stays monitored, and a new setup does not
        // stack duplicates.
        removeMonitoredRegions();

        // The log payload records both flags as a small JSON object, e.g.
        // {"isLoggedIn":false,"hasGeofence":true}.
        if( !SingleAppConfig.getInstance().getHasGeofence() || Utils.isLogin(mainActivity) == false) {
            geofenceAPI.logGeofenceProcess("Android HasGeofenceCheck", "",null, "{\"isLoggedIn\":"+Utils.isLogin(mainActivity)+ ",\"hasGeofence\":"+SingleAppConfig.getInstance().getHasGeofence() +"}");
            return;
        }

        geofenceAPI.getGeofenceConfig(new HttpCallback() {
            public void onSuccess(ModelResult modelResult) {
                GeofenceConfig geofenceConfig = (GeofenceConfig) modelResult.getObj();
                // A null config, or one whose clientId is 0, ends setup without replacing the
                // stored config.
                if (geofenceConfig == null) return;
                geofenceAPI.logGeofenceProcess("Android GeofenceConfigCall", "", geofenceConfig.getRegions(), "");
                if (geofenceConfig.getClientId() == 0) return;
                setGeofenceConfig(geofenceConfig);

                // Without fine location, only the prompt logic runs and no regions are registered;
                // with it, the stored denied flag is cleared.
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    displayLocationPrompt();
                } else {
                    Utils.saveLocationPermissionsDenied(mainActivity, false);
                    // On API 30 and later, background location is granted separately; when it is
                    // missing, the explanatory dialog is shown unless the stored denial flag is
                    // true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // background location permission is granted
                            setUpRegions();
                        } else {
                            SharedPreferences preferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
                            boolean backgroundLocationPermissionsDenied = preferences.getBoolean("BACKGROUND_LOCATION_PERMISSIONS_DENIED", false);
                            if (backgroundLocationPermissionsDenied == false) {
                                askPermissionForBackgroundUsage();
                            }
                        }
                    } else {
                        setUpRegions();
                    }
                }
            }
            public void onFailure(int code, String message) {
                // JSONObject.quote escapes the message, so the detail stays valid JSON even with
                // quotes or newlines.
                geofenceAPI.logGeofenceProcess("Android GeofenceConfigCall - failure", "",null, "{\"code\":"+code+ ",\"errorMessage\":"+JSONObject.quote(message)+"}");
            }
        });
    }


    private void displayLocationPrompt(){
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        SharedPreferences preferences = mainActivity.getPreferences(Context.MODE_PRIVATE);

        // -1 marks "no readable close date", which lets the prompt show.
        long daysDiff = -1L;
        
        String locationAccessViewControllerClosedDate = preferences.getString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE", "");
        if( locationAccessViewControllerClosedDate != null && locationAccessViewControllerClosedDate.length() > 0) {
            Date date = DateUtils.getDateFromString(locationAccessViewControllerClosedDate, "MM/dd/yyyy");
            if (date != null) {
                Date now = new Date();
                long diffMilliseconds = now.getTime() - date.getTime();
                // Integer division truncates to whole days: closed 30 days and 5 hours ago gives
                // 30 and the prompt may show, while 29 days and 23 hours gives 29 and it is
                // skipped.
                daysDiff = diffMilliseconds / (24 * 60 * 60 * 1000);
            }
        }

        boolean locationPermissionsDenied = preferences.getBoolean("LOCATION_PERMISSIONS_DENIED", false);

        // The prompt needs all three conditions: not yet handled on this instance, no saved
        // denial, and either no close date or at least 30 days since it.
        if (isGeofenceAlertDisplayed() == false && locationPermissionsDenied == false &&
                (daysDiff == -1 || daysDiff >= 30)
        ) {
            geofenceAPI.logGeofenceProcess("Android ShowLocationPromptAlert", "",null, "");
            GeofenceLocationPrompt locationPrompt = GeofenceLocationPrompt.newInstance();
            locationPrompt.show(mainActivity.getSupportFragmentManager(), "geofence_location_prompt");
        }
        // Set even when the prompt was skipped, so later setUpGeofence calls on this instance do
        // not show it.
        setGeofenceAlertDisplayed(true);
    }

    public void askForFineLocationPermission() {
        // The result reaches the activity's onRequestPermissionsResult with request code 4.
        ActivityCompat.requestPermissions(mainActivity,
                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }
                ,4);
    }

    /**
     * Explains "Allow all the time" access and offers three choices: request background permission
     * with request code 5, save a permanent denial that setUpGeofence checks, or just dismiss, so
     * the dialog can appear on a later setUpGeofence; it cannot be dismissed any other way.
     */
    public void askPermissionForBackgroundUsage() {
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        new AlertDialog.Builder(mainActivity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("")
                .setMessage("Enhance your club experience by granting 'Allow all the time' location access. This allows us to provide you with valuable updates even when your app is not in use.")
                .setPositiveButton("Go to Settings", (dialog, which) -> {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(mainActivity,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                            , 5);
                })
                .setNegativeButton("Deny and don't show again", (dialog, which) -> {
                    dialog.dismiss();
                    Utils.saveBackgroundLocationPermissionsDenied(mainActivity, true);
                })
                .setNeutralButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        // Logged right after show returns, before the user picks a button.
        geofenceAPI.logGeofenceProcess("Android AskPermissionForBackgroundUsage", "",null, "");
    }
    
    public void setUpRegions() {
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);
        // Background location permission exists from API 29; without it, nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            geofenceAPI.logGeofenceProcess("Android LocationPermissionDenied", "", null, "ACCESS_BACKGROUND_LOCATION");
            return;
        }
        // Requires the config stored by setUpGeofence, holding at least one region.
        if (getGeofenceConfig() == null || getGeofenceConfig().getRegions() == null || getGeofenceConfig().getRegions().length == 0) return;

        PendingIntent intent = getPendingIntent();
        if (intent == null) return;

        // let's save regions in case we detected enter 1st time
        GeofenceRegion[] regions = getGeofenceConfig().getRegions();

        // Only master regions go to the system geofencing client; the others are checked by
        // GeofenceService against live locations after a master ENTER.
        GeofenceRegion[] masterRegions = Arrays.stream(regions)
                .filter(e -> e.isMasterRegion())
                .toArray(GeofenceRegion[]::new);
        // With no master region, nothing is saved or registered.
        if (masterRegions == null || masterRegions.length == 0) return;

        // Saves the full list, member regions included, which GeofenceService reads back through
        // GeofenceUtils.getGeofenceRegions.
        GeofenceUtils.saveGeofenceRegions(mainActivity, regions);

        List<Geofence> geofenceList = new ArrayList<>();
        List<String> monitoredRegionsIds = new ArrayList<String>();
        for (int i = 0; i < masterRegions.length; i++) {
            GeofenceRegion geofenceRegion = masterRegions[i];
            // The request id is the region id as text; GeofenceService sends it back to the server
            // on each transition. Each geofence reports both ENTER and EXIT and never expires.
            geofenceList.add(new Geofence.Builder()
                    .setRequestId(geofenceRegion.getId()+"")
                    .setCircularRegion(
                            geofenceRegion.getCenterLatitude(),
                            geofenceRegion.getCenterLongitude(),
                            geofenceRegion.getRadius()
                    )
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(1000) // in milliseconds
                    .build());

            monitoredRegionsIds.add(Integer.toString(geofenceRegion.getId()));
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER fires ENTER at once for any geofence the device is already inside
        // when it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        GeofencingRequest request = builder.build();

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(mainActivity);
        Task<Void> geofencingTask = geofencingClient.addGeofences(request, intent);
        // The listeners are tied to the activity's lifecycle and only log the outcome.
        geofencingTask
                .addOnSuccessListener(mainActivity, e -> {
                    geofenceAPI.logGeofenceProcess("Android AddGeofences Success","", null, "");
                })
                .addOnFailureListener(mainActivity, e -> {
                    geofenceAPI.logGeofenceProcess("Android AddGeofences Failure", "", null, "");
                });

        // Written as soon as the request is issued, before the add succeeds or fails.
        geofenceAPI.logGeofenceProcess("Android SetUpGeofenceRegions", "", regions, "Monitored RegionIds:"+ String.join(",", monitoredRegionsIds));
    }

    public PendingIntent getPendingIntent() {
        // After the first successful build, the same object is returned.
        if (pendingIntent != null) return pendingIntent;

        // An explicit intent naming this class, so the broadcast lands in onReceive.
        Intent intent = new Intent(mainActivity, GeofenceManager.class);
        try {
            // From API 31 a mutability flag is required; FLAG_MUTABLE lets Play Services add the
            // geofencing event extras to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(mainActivity, GEOFENCE_PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
            else {
                pendingIntent = PendingIntent.getBroadcast(mainActivity, GEOFENCE_PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        catch (Exception e) {
        }
        // Stays null if creation threw; setUpRegions and removeMonitoredRegions then return
        // without acting.
        return pendingIntent;
    }
    public void removeMonitoredRegions() {
        GeofenceAPI geofenceAPI = new GeofenceAPI(mainActivity);

        PendingIntent intent = getPendingIntent();
        if (intent == null) return;

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(mainActivity);
        // Removes every geofence registered with this PendingIntent; the task's result is not
        // awaited.
        geofencingClient.removeGeofences(intent);
        geofenceAPI.logGeofenceProcess("Android RemoveMonitoredGeofenceRegions", "", null, "");
    }
}

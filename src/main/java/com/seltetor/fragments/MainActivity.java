/*
 * Each creation of the activity starts geofence setup, and permission results are routed by
 * request code: 4 answers the fine-location request and 5 the background-location request, as the
 * tests show.
 */
package com.seltetor.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.utils.Utils;

/** The launcher activity: sets up geofencing and takes the location permission results. */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeofenceManager.getInstance(this).setUpGeofence();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts, and an empty results array counts as not granted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 4) {
            if (granted) {
                // Setup runs again and goes on to the background-location step.
                GeofenceManager.getInstance(this).setUpGeofence();
            } else {
                // The denial goes into this activity's own preferences under
                // LOCATION_PERMISSIONS_DENIED, and with it set the prompt is not shown on later
                // launches.
                Utils.saveLocationPermissionsDenied(this, true);
            }
        } else if (requestCode == 5 && granted) {
            // Only a granted background request goes on to register regions; a denied code 5 does
            // nothing here.
            GeofenceManager.getInstance(this).setUpRegions();
        }
    }
}

/*
 * A non-cancellable alert: Allow hands off to GeofenceManager's fine-location request, and Close
 * stores today's date as text. In the tests a date 29 days back keeps the prompt hidden, while 30
 * days back or an unparseable value shows it again.
 */
package com.seltetor.fragments.geofence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.Geofence.GeofenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Asks the member for location access. Closing it keeps it hidden for 30 days. */
public class GeofenceLocationPrompt extends DialogFragment {
    public static GeofenceLocationPrompt newInstance() {
        return new GeofenceLocationPrompt();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        // Back presses and outside taps do not dismiss the dialog, so the member has to pick one
        // of the two buttons.
        setCancelable(false);
        // The Close date goes into the activity's own preferences, not the shared settings file,
        // as MM/dd/yyyy text in the US locale, so whatever reads it must parse that same pattern.
        return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Location access")
                .setMessage("Allow location access so that the club knows when you arrive.")
                .setPositiveButton("Allow", (dialog, which) ->
                        GeofenceManager.getInstance(activity).askForFineLocationPermission())
                .setNegativeButton("Close", (dialog, which) ->
                        activity.getPreferences(Context.MODE_PRIVATE).edit()
                                .putString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE",
                                        new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()))
                                .apply())
                .create();
    }
}

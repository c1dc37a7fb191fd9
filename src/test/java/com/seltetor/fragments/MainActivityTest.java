/*
 * Checks the launch flow end to end against a local backend: the config fetch and its token
 * header, the cases where setup stops, the prompt's 30-day hiding, the permission request codes 4
 * and 5, and the three buttons of the background-location dialog. Outcomes are read from backend
 * log entries, the activity's preferences and Robolectric's shadows.
 */
package com.seltetor.fragments;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Build;

import com.seltetor.AppTest;
import com.seltetor.managers.Geofence.GeofenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivityTest extends AppTest {
    private static AlertDialog prompt(MainActivity activity) {
        // The prompt is looked up by its tag on the platform fragment manager; the result is null
        // when the prompt was never shown.
        DialogFragment prompt = (DialogFragment) activity.getFragmentManager().findFragmentByTag("geofence_location_prompt");
        return prompt == null ? null : (AlertDialog) prompt.getDialog();
    }

    private static String daysAgo(int days) {
        // The L suffix keeps the product in long: 30 days is 2,592,000,000 ms, which is past the
        // int range.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }

    @Test
    public void setupFetchesAndKeepsTheConfig() {
        MainActivity activity = launch();
        assertTrue(logged("Android SetUpGeofence") && logged("Android RemoveMonitoredGeofenceRegions"));
        // Every log entry starts with the bearer token, which shows that send attached it to each
        // request.
        assertTrue(backend.logs.stream().allMatch(entry -> entry.startsWith("Bearer member-7 ")));
        // The clientId of 1 comes from geofence-config.json.
        assertEquals(1, GeofenceManager.getInstance(activity).getGeofenceConfig().getClientId());
    }

    @Test
    public void setupStopsWithoutMemberClientIdOrConfig() throws Exception {
        // With the token removed the member counts as signed out, and setup goes no further than
        // the HasGeofenceCheck step.
        signIn(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> logged("Android HasGeofenceCheck"));
        assertFalse(logged("Android GeofenceConfigCall"));

        signIn("member-7");
        // A config with clientId 0 and no regions leaves the manager with no config and no prompt
        // shown.
        serve(Files.writeString(Files.createTempFile("config", ".json"), "{\"clientId\": 0}"));
        MainActivity activity = launch();
        assertNull(GeofenceManager.getInstance(activity).getGeofenceConfig());
        assertNull(prompt(activity));

        // A missing file makes ClubBackend answer 500. The failure entry carries that code inside
        // its JSON data string, which is why the quotes are escaped.
        serve(Path.of("stubs/backend/missing.json"));
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> logged("Android GeofenceConfigCall - failure"));
        assertTrue(backend.logs.get(backend.logs.size() - 1).contains("{\\\"code\\\":500,"));
    }

    @Test
    public void promptStaysHiddenWithin30DaysOfClosingOrAfterDenial() throws Exception {
        MainActivity activity = launch();
        click(prompt(activity), BUTTON_NEGATIVE);
        SharedPreferences preferences = activity.getPreferences(0);
        assertEquals(daysAgo(0), preferences.getString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE", null));

        // The expected result is !closed.equals(daysAgo(29)): 29 days back keeps the prompt
        // hidden, while 30 days back or "not a date" shows it. The closed value doubles as the
        // assertion message, so a failure names its case.
        for (String closed : new String[] {daysAgo(29), daysAgo(30), "not a date"}) {
            preferences.edit().putString("LOCATION_ACCESS_VIEW_CONTROLLER_CLOSED_DATE", closed).commit();
            serve(CONFIG);
            assertEquals(closed, !closed.equals(daysAgo(29)), prompt(launch()) != null);
        }

        // The close date is still "not a date" from the loop, so here the denied flag alone keeps
        // the prompt hidden.
        preferences.edit().putBoolean("LOCATION_PERMISSIONS_DENIED", true).commit();
        serve(CONFIG);
        assertNull(prompt(launch()));
    }

    @Test
    public void promptAsksForFineLocationAndResultsGoOnWithSetup() {
        // recreate runs onCreate twice, and waiting for two config calls ensures that the second
        // activity's prompt exists before it is clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        await(() -> count("Android GeofenceConfigCall") == 2);
        click(prompt(activity), BUTTON_POSITIVE);
        // Allow requests fine location with code 4.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(4, new String[] {ACCESS_FINE_LOCATION}, new int[] {PERMISSION_DENIED});
        assertTrue(activity.getPreferences(0).getBoolean("LOCATION_PERMISSIONS_DENIED", false));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(4, new String[] {ACCESS_FINE_LOCATION}, new int[] {PERMISSION_GRANTED});
        await(() -> logged("Android AskPermissionForBackgroundUsage"));
        // The default of true makes this check fail if the key is missing, so the setup rerun must
        // actually write false.
        assertFalse(activity.getPreferences(0).getBoolean("LOCATION_PERMISSIONS_DENIED", true));

        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        // A granted code 5 goes on to register the regions.
        activity.onRequestPermissionsResult(5, new String[] {ACCESS_BACKGROUND_LOCATION}, new int[] {PERMISSION_GRANTED});
        await(() -> logged("Android SetUpGeofenceRegions"));
    }

    @Test
    public void fineLocationIsEnoughBeforeAndroid10() {
        // Level 28 is below Android 10, where no background permission is asked, so fine location
        // alone reaches AddGeofences.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        launch(ACCESS_FINE_LOCATION);
        await(() -> logged("Android AddGeofences Success"));
    }

    @Test
    public void backgroundLocationDialogButtons() {
        MainActivity activity = launch(ACCESS_FINE_LOCATION);
        // With fine location granted, the latest alert is the background-location dialog, and its
        // positive button requests code 5.
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        GeofenceManager manager = GeofenceManager.getInstance(activity);
        manager.setUpGeofence();
        await(() -> count("Android AskPermissionForBackgroundUsage") == 2);
        // The neutral button dismisses the dialog without storing any denied flag.
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEUTRAL);
        assertFalse(activity.getPreferences(0).contains("BACKGROUND_LOCATION_PERMISSIONS_DENIED"));

        manager.setUpGeofence();
        await(() -> count("Android AskPermissionForBackgroundUsage") == 3);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button stores BACKGROUND_LOCATION_PERMISSIONS_DENIED as true.
        click(denied, BUTTON_NEGATIVE);
        assertTrue(activity.getPreferences(0).getBoolean("BACKGROUND_LOCATION_PERMISSIONS_DENIED", false));

        manager.setUpGeofence();
        // Four config calls come from one launch plus three setUpGeofence calls. The unchanged
        // latest dialog shows that no new background dialog was shown after the denial.
        await(() -> count("Android GeofenceConfigCall") == 4);
        assertSame(denied, ShadowAlertDialog.getLatestAlertDialog());
    }
}

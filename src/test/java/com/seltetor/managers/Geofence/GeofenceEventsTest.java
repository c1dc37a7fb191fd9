/*
 * Drives region events through simulated location fixes. Launching with both location permissions
 * registers the regions; a fix inside master region 10 makes the system start GeofenceService with
 * the transition and the region ids; the service then posts Enter or Exit to the backend.
 * IN_MEMBER lies inside both region 10 and member region 11, IN_MASTER_ONLY inside 10 alone, and
 * OUTSIDE inside neither. Error and unknown intents are covered too, as are the member-region
 * posts made on later fixes while the service runs.
 */
package com.seltetor.managers.Geofence;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seltetor.AppTest;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.utils.GeofenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class GeofenceEventsTest extends AppTest {
    private static final double[] OUTSIDE = {52.40, 4.95};
    private static final double[] IN_MASTER_ONLY = {52.3680, 4.8952};
    private static final double[] IN_MEMBER = {52.3710, 4.8960};

    private GeofenceManager launchWithRegions() {
        GeofenceManager manager = GeofenceManager.getInstance(launch(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION));
        await(() -> logged("Android SetUpGeofenceRegions"));
        return manager;
    }

    private Intent geofenceIntentAt(double[] position) {
        moveTo(position);
        // The fix must have made the system start a service, and it has to be GeofenceService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private ServiceController<GeofenceService> runService(Intent intent) {
        // Flags are 0 and the start id is 1; a later startCommand(0, 2) delivers the same intent a
        // second time.
        return Robolectric.buildService(GeofenceService.class, intent).create().startCommand(0, 1);
    }

    private long posts(String regionId, String event) {
        // The text matches ClubBackend's entry exactly: the token, a space, then the body in
        // LinkedHashMap key order.
        String body = "{\"regionId\":\"" + regionId + "\",\"event\":\"" + event + "\"}";
        return backend.memberRegions.stream().filter(("Bearer member-7 " + body)::equals).count();
    }

    /**
     * Since GeofenceAPI sends requests from one thread in order, the marker reaching the backend
     * proves that every request queued before it has been sent, so a count taken afterwards can
     * show that a post did not happen.
     */
    private void awaitRequestsSent() {
        long markers = count("test marker");
        new GeofenceAPI(app).logGeofenceProcess("test marker", "", null, "");
        await(() -> count("test marker") > markers);
    }

    @Test
    public void setUpRegionsSavesAllAndRegistersMasterRegions() {
        launchWithRegions();
        // Both regions are saved, but only master region 10 is registered for monitoring.
        assertEquals(2, GeofenceUtils.getGeofenceRegions(app).size());
        assertTrue(logged("Android AddGeofences Success"));
        assertTrue(backend.logs.stream().anyMatch(entry -> entry.contains("Monitored RegionIds:10\"")));
    }

    @Test
    public void removedRegionsFireNothing() {
        launchWithRegions().removeMonitoredRegions();
        moveTo(IN_MASTER_ONLY);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void geofenceBroadcastStartsTheServiceWithTheEvent() {
        launchWithRegions();
        Intent started = geofenceIntentAt(IN_MEMBER);
        // 1 is the enter transition, and only region 10 is reported because only master regions
        // are registered.
        assertEquals(1, started.getIntExtra("geofencing_transition", 0));
        assertEquals("[10]", started.getStringArrayListExtra("geofencing_request_ids").toString());
    }

    @Test
    public void enterAndExitAreSavedAndExitStopsTheService() {
        launchWithRegions();
        GeofenceService entered = runService(geofenceIntentAt(IN_MASTER_ONLY)).get();
        assertNotNull(shadowOf(entered).getLastForegroundNotification());
        await(() -> posts("10", "Enter") == 1 && logged("Android SaveMasterRegion Success"));
        // After an Enter the service keeps running in the foreground rather than stopping itself.
        assertFalse(shadowOf(entered).isStoppedBySelf());

        GeofenceService exited = runService(geofenceIntentAt(OUTSIDE)).get();
        await(() -> posts("10", "Exit") == 1 && logged("Android GeofenceService Stop"));
        // An Exit makes the service stop itself.
        assertTrue(shadowOf(exited).isStoppedBySelf());
    }

    @Test
    public void errorOrUnknownEventIsLoggedAndStopsTheService() {
        // An error intent and an intent whose transition value of 4 is logged as Unknown each stop
        // the service.
        assertTrue(shadowOf(runService(new Intent().putExtra("geofencing_error_code", 1000)).get()).isStoppedBySelf());
        assertTrue(shadowOf(runService(new Intent().putExtra("geofencing_transition", 4)).get()).isStoppedBySelf());
        await(() -> logged("Android GeofencingEvent Error") && logged("Android GeofencingEvent Unknown"));
        assertEquals(0, backend.memberRegions.size());
    }

    @Test
    public void fixesAfterEnterPostMemberRegionsUntilTheServiceStops() {
        launchWithRegions();
        // A second command with the same intent saves the master region a second time.
        ServiceController<GeofenceService> service = runService(geofenceIntentAt(IN_MASTER_ONLY)).startCommand(0, 2);
        await(() -> count("Android SaveMasterRegion Success") == 2);

        moveTo(IN_MEMBER);
        await(() -> posts("11", "Enter") == 1);
        // Moving from region 11 back to the master-only spot adds no second Enter for 11.
        moveTo(IN_MASTER_ONLY);
        awaitRequestsSent();
        assertEquals(1, posts("11", "Enter"));

        // After the service is destroyed, fixes inside region 11 post nothing.
        service.destroy();
        moveTo(IN_MEMBER);
        awaitRequestsSent();
        assertEquals(1, posts("11", "Enter"));
    }
}

/*
 * Base for the Robolectric tests. Before each test it signs in as member-7 and starts a local
 * ClubBackend serving geofence-config.json; after each test it stops the server. The app's API
 * calls run on a background thread and their callbacks land on the paused main looper, so tests
 * launch the activity and then poll the backend's log entries with await.
 */
package com.seltetor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import clubbackend.ClubBackend;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * This is a relative path, resolved against the working directory the tests run in.
     */
    protected static final Path CONFIG = Path.of("stubs/backend/geofence-config.json");
    protected Application app;
    protected ClubBackend backend;

    @Before
    public void signInWithBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signIn("member-7");
        serve(CONFIG);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void signIn(String token) {
        // commit writes synchronously, so the token is in place before the activity reads it.
        // Passing null removes the key, which makes the member count as signed out.
        app.getSharedPreferences(Utils.PREFERENCES_NAME, 0).edit().putString(Utils.MEMBER_TOKEN, token).commit();
    }

    protected void serve(Path config) throws Exception {
        if (backend != null) backend.stop();
        // Port 0 lets the system pick a free port, and the next line points backendUrl at it.
        // SingleAppConfig reads that property on every call, so the change takes effect even with
        // an existing instance.
        backend = new ClubBackend(config, 0);
        System.setProperty("seltetor.backendUrl", "http://127.0.0.1:" + backend.getPort());
        // GeofenceManager's static instance is cleared by reflection, so the next getInstance
        // builds a fresh manager against the new server.
        Field instance = GeofenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected MainActivity launch(String... grantedPermissions) {
        shadowOf(app).grantPermissions(grantedPermissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // launch returns only after the config call has been logged, so callers can rely on the
        // fetch having happened.
        await(() -> logged("Android GeofenceConfigCall"));
        return activity;
    }

    protected void await(BooleanSupplier condition) {
        // The loop checks every 10 ms for up to 5 seconds, and idles the main looper on each round
        // so that callbacks posted from the executor get to run.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        // One last idle runs any work queued by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected long count(String process) {
        // The match includes the closing quote, so "Android GeofenceConfigCall" does not also
        // count "Android GeofenceConfigCall - failure".
        return backend.logs.stream().filter(entry -> entry.contains("\"process\":\"" + process + "\"")).count();
    }

    protected boolean logged(String process) {
        return count(process) > 0;
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void moveTo(double[] position) {
        // The looper clock is advanced 11 seconds first, so any delayed work due within that time
        // runs before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(position[0]);
        location.setLongitude(position[1]);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

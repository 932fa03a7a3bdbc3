/*
 * Puts each test in a fresh SDK state on a known device before the backend starts. SDK statics are
 * reset by reflection, and FileProvider's cache and the SDK's static lists are cleared. Location
 * is then granted and enabled, and the device id and name are fixed. Tests drive the app on the
 * main looper through waitFor, moveDeviceTo and runStartedServices, each of which idles it, and
 * startApp blocks until the SDK logs its geofences as added.
 */
package tech.velridex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tech.velridex.backend.BackendStandIn;
import tech.velridex.showcase.android.Helpers;
import tech.velridex.showcase.android.MainActivity;

/**
 * Runs each test against the backend stand-in on 127.0.0.1, on a device that grants location and
 * has GPS on, with the SDK's process-wide state as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VelridexTestCase {
    /**
     * The key startApp stores; tests compare saved keys against it.
     */
    public static final String KEY = "API_KEY_PLACEHOLDER";
    protected BackendStandIn backend;
    protected Application app;

    @Before
    public void startDeviceAndBackend() throws Exception {
        // Static fields outlive a single test, so the instances, receiver and retrofit controller
        // go back to null, the log to empty and the initialised flag to false.
        for (String[] field : new String[][]{{"VelridexSettings", "mInstance"}, {"VelridexSdkManager", "mInstance"},
                {"VelridexSdkManager", "mReceiver"}, {"VelridexSdk", "mVelridexRetrofitController"}}) {
            setStatic(field[0], field[1], null);
        }
        setStatic("VelridexSdkManager", "mLogMessage", "");
        setStatic("VelridexSdk", "mIsInitialized", false);
        // FileProvider keeps a static cache keyed by authority; clearing it makes paths resolve
        // again against this test's application.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
        VelridexSdk.getLogListeners().clear();
        VelridexSdk.polygonMonitoringList.clear();

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // A fixed ANDROID_ID and device name give the SDK the same device identity in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Robolectric");

        backend = new BackendStandIn("stubs/tech/velridex/backend/example-data.json", 0);
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static void setStatic(String className, String name, Object value) throws Exception {
        // Names are simple class names in tech.velridex.sdk; the field is static, so set takes
        // null as its target, and a wrong name throws.
        Field field = Class.forName("tech.velridex.sdk." + className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, its clock keeping time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Ten seconds of wall time; each round advances the looper clock 20 ms and runs what falls
        // due, then sleeps 20 ms so threads off the main looper, such as network calls, can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** A GPS fix of the device. */
    public void moveDeviceTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 5 m accuracy and the current time; the idle afterwards delivers the fix to main-looper
        // listeners before the method returns.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the showcase app against the backend stand-in and waits for its session. */
    public MainActivity startApp() {
        Helpers.saveCurrentApiKey(app, KEY, backend.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This log line marks the session as up; tests that call startApp rely on it.
        waitFor("the session", () -> sdkLog().contains("Geofences were successfully added"));
        return activity;
    }

    /** Android's part: runs the services that the app has started since the last call. */
    public void runStartedServices() throws Exception {
        Intent intent;
        // Services started by the ones run here are picked up by the same loop, which ends only
        // when none is left; each gets startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String sdkLog() {
        return VelridexSdkManager.getLogs();
    }
}

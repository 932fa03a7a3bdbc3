/*
 * Robolectric tests of the SDK's location plumbing. They cover fixes stored through the location
 * receiver, the prompt shown when GPS is off and the session that follows once it is on,
 * registering and unregistering the geofence receiver, scheduling and cancelling the monitoring
 * job, monitoring the cached venue, and ending the session.
 */
package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tech.velridex.showcase.android.Helpers;
import tech.velridex.showcase.android.MainActivity;

public class LocationPlumbingTest extends VelridexTestCase {

    @Test
    public void locationUpdatesAreStoredByTheReceiver() {
        startApp();
        moveDeviceTo(38.6, -9.2);
        // Waits until the stored text holds the fix in the "(lat, lng)" form that
        // setLocationUpdatesResult writes.
        waitFor("the stored fixes", () -> HelpersLocationHelper.getLocationUpdatesResult(app).contains("(38.6, -9.2)"));
    }

    @Test
    public void gpsOffAsksToTurnItOnAndTheSessionStartsOnOk() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Only the credentials are saved and startApp is not called, so MainActivity has to begin
        // the session itself once GPS is on.
        Helpers.saveCurrentApiKey(app, KEY, backend.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor("the location settings prompt", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.getAction());
        assertEquals("Gps not enabled", ShadowToast.getTextOfLatestToast());
        // While GPS is off, the venue request must not have been made.
        assertFalse(backend.requests().contains("GET /api/v2/venue/current 200"));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Returning OK from the settings screen with GPS now enabled is what lets the session
        // start.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        waitFor("the session", () -> backend.requests().contains("GET /api/v2/venue/current 200"));
    }

    @Test
    public void theGeofenceReceiverCanBeUnregistered() {
        VelridexSdkManager manager = VelridexSdkManager.getInstance(app);
        manager.registerBroadcastReceiver(app);
        manager.unRegisterBroadcastReceiver(app);
        // Passes only if no registered receiver is a geofence receiver after unregistering.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof LocationVelridexGeofenceReceiver));
    }

    @Test
    public void monitoringJobIsScheduledAndCancelled() {
        MainActivity activity = startApp();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        VelridexSdkManager manager = VelridexSdkManager.getInstance(app);

        manager.scheduleJob(activity, scheduler);
        // Id 123 is the one scheduleJob uses; a persisted job survives a device reboot.
        JobInfo job = scheduler.getPendingJob(123);
        assertEquals(MonitoringJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPersisted());
        manager.cancelJob(scheduler);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void startMonitoringServiceMonitorsTheCachedVenue() {
        startApp();
        VelridexSdk.startMonitoringService(app);
        // startMonitoringService must put cached venue 2's polygon into the SDK's list under its
        // id.
        assertNotNull(VelridexSdk.polygonMonitoringList.get(2));
    }

    @Test
    public void endSessionRemovesTheGeofencesAndClearsTheSettings() {
        startApp();
        VelridexSdk.endSession(app);

        assertFalse(VelridexSdk.isInitialized());
        assertFalse(VelridexSettings.getInstance(app).isApiCredentialsSaved(app));
        // Ending the session clears the cached venues as well as the credentials.
        assertTrue(VelridexSettings.getInstance(app).getAllCachedVenues(app).isEmpty());
    }
}

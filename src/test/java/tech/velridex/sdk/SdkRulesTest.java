/*
 * Tests of SDK rules. They cover where the notification limit comes from, when a venue entry must
 * not notify, how a payload without data is handled, startup with no device name in a Japanese
 * locale, the point-in-polygon check with encoded polygons, and a refused API key. Checks read the
 * backend's request log, the SDK log, cached settings and the shadow NotificationManager.
 */
package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import tech.velridex.backend.BackendStandIn;
import tech.velridex.showcase.android.Helpers;

public class SdkRulesTest extends VelridexTestCase {

    private void waitForLimit(int limit) {
        waitFor("limit " + limit, () -> VelridexSettings.getInstance(app).getNotificationLimit() == limit);
    }

    @Test
    public void notificationLimitComesFromConfigUnlessALocalLimitIsSetOrItIsOutOfRange() throws Exception {
        startApp();
        waitForLimit(25);
        // The configured limit is 25. A local limit of 5 passed to initPrivacy replaces it.
        VelridexSdkManager.getInstance(app).initPrivacy(app, 5);
        waitForLimit(5);

        String data = new String(Files.readAllBytes(Paths.get("stubs/tech/velridex/backend/example-data.json")), StandardCharsets.UTF_8);
        File outOfRange = new File(app.getCacheDir(), "out-of-range.json");
        // The example data is copied with numberOfPayloads changed from 25 to 20000 and served by
        // a second BackendStandIn on port 0.
        Files.write(outOfRange.toPath(), data.replace("\"numberOfPayloads\": 25", "\"numberOfPayloads\": 20000").getBytes(StandardCharsets.UTF_8));
        BackendStandIn other = new BackendStandIn(outOfRange.getPath(), 0);
        other.start();
        try {
            // After re-initialising against the second backend with the same local limit of 5, the
            // expected limit is 10, neither 5 nor 20000.
            VelridexSdk.reInitialize(app, other.url(), KEY, false);
            VelridexSdkManager.getInstance(app).initPrivacy(app, 5);
            waitForLimit(10);
        } finally {
            // The second backend is stopped in finally, so it does not outlive a failing wait.
            other.stop();
        }
    }

    @Test
    public void venueEntryNotifiesNothingWhenOptedOutOrOutsideTheDateWindow() {
        startApp();
        VelridexSettings settings = VelridexSettings.getInstance(app);
        Intent entry = new Intent(LocationVelridexGeofenceReceiver.ACTION_RECEIVE_GEOFENCE).putExtra("venue_id", 1);

        String event = settings.getCachedEventJson(app, 10);
        // Event 10 is recached for venue 1 with a rewritten date, which moves the venue entry
        // outside the event's date window.
        settings.cacheEventJson(app, 1, 10, event.replace("2099-12-31", "2020-12-31"));
        app.sendBroadcast(entry);
        // Idling the main looper lets the broadcast be handled before the test checks that survey
        // 201 was never requested.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(backend.requests().contains("GET /api/survey/201 200"));

        settings.cacheEventJson(app, 1, 10, event);
        settings.setOptedIn(false);
        app.sendBroadcast(entry);
        // With the original event restored but the user opted out, the survey is still acquired.
        // After that log line, the checks show no notification, no triggered payload and no PUT
        // request.
        waitFor("the survey check", () -> sdkLog().contains("Successfully acquired Survey"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(settings.isPayloadTriggered(app, 101));
        assertFalse(backend.requests().stream().anyMatch(r -> r.startsWith("PUT")));
    }

    @Test
    public void aCachedPayloadWithoutDataIsLoggedAndNotNotified() {
        startApp();
        VelridexSettings settings = VelridexSettings.getInstance(app);
        JsonObject payload = RestVelridexRetrofitController.GSON.fromJson(settings.getCachedPayloadJson(app, 101), JsonObject.class);
        // Removing the data member from payload 101 leaves a payload the entry check logs as
        // Message is Empty! and never notifies.
        payload.getAsJsonObject("payload").remove("data");
        settings.cachePayloadJson(app, 101, payload.toString());

        app.sendBroadcast(new Intent(LocationVelridexGeofenceReceiver.ACTION_RECEIVE_GEOFENCE).putExtra("venue_id", 1));
        waitFor("the payload checked", () -> sdkLog().contains("Message is Empty!"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void requestsGoOutWithoutADeviceNameAndInAJapaneseLocale() {
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, null);
        Locale locale = Locale.getDefault();
        // The default Locale is JVM-wide, so it is restored in finally. The test passes as long as
        // startApp completes with no device name set in a Japanese locale.
        Locale.setDefault(Locale.JAPAN);
        try {
            startApp();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void pointInPolygonAndTheEncodedPolygonAgree() {
        RestVelridexVenue venue = RestVelridexRetrofitController.GSON.fromJson(
                "{\"id\":9,\"locations\":[{\"latitude\":1.0,\"longitude\":1.0},{\"latitude\":1.0,\"longitude\":3.0},{\"latitude\":3.0,\"longitude\":2.0}]}", RestVelridexVenue.class);
        // The triangle (1,1), (1,3), (3,2) survives an encode and decode round trip with three
        // vertices and a third longitude of 2.0.
        List<LatLng> polygon = HelpersLocationHelper.decodeLocation(HelpersLocationHelper.encodeLocation(venue.getLocations()));
        assertEquals(3, polygon.size());
        assertEquals(2.0, polygon.get(2).longitude, 0);

        // At latitude 2 the edges span longitudes 1.5 to 2.5, so (2,2) is inside. At latitude 2.5
        // they span 1.75 to 2.25, so longitude 1.2 is outside. Latitude 0.5 is below every vertex.
        assertTrue(HelpersLocationHelper.isPointInPolygon(at(2.0, 2.0), polygon));
        assertFalse(HelpersLocationHelper.isPointInPolygon(at(2.5, 1.2), polygon));
        assertFalse(HelpersLocationHelper.isPointInPolygon(at(0.5, 2.0), polygon));
    }

    /**
     * Builds a Location under the provider name test with only latitude and longitude set.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void aWrongApiKeyIsRefusedAndLogged() {
        // The wrong key is saved for the backend URL before MainActivity starts. The venue request
        // is answered 401, the failure is logged and no venue is cached.
        Helpers.saveCurrentApiKey(app, "WRONG_KEY", backend.url());
        org.robolectric.Robolectric.buildActivity(tech.velridex.showcase.android.MainActivity.class).setup();

        waitFor("the refusal", () -> sdkLog().contains("Venues onFailure: Something went wrong. Please try again later.Invalid API key"));
        assertTrue(backend.requests().contains("GET /api/v2/venue/current 401"));
        assertNull(VelridexSettings.getInstance(app).getCachedVenue(app, 1));
    }
}

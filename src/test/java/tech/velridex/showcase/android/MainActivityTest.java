package tech.velridex.showcase.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import tech.velridex.sdk.VelridexTestCase;

public class MainActivityTest extends VelridexTestCase {

    @Test
    public void startInitialisesTheSdkAndCachesTheVenues() {
        Helpers.saveCurrentApiKey(app, KEY, backend.url());

        Robolectric.buildActivity(MainActivity.class).setup();

        waitFor("venues fetched", () -> backend.requests().contains("GET /api/v2/venue/current 200"));
        assertTrue(backend.requests().contains("GET /api/config 200"));
        waitFor("geofences added", () -> sdkLog().contains("Geofences were successfully added"));
        System.out.println(sdkLog());
    }
}

/*
 * Tests that feed push message JSON, an action with a data array of ids, into
 * VelridexSdkManager.handleFireBaseMessage and check the effects. A started campaign gets venue
 * polygon monitoring, and deleted campaigns and payloads leave the cache. WAKE_UP triggers no
 * requests, CONFIG_UPDATED refreshes the privacy text, and a campaign created while a fresh
 * manager connects is still cached. Push tokens registered before and after startup both reach the
 * backend.
 */
package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class PushMessagesTest extends VelridexTestCase {

    /** As a push service does: the message arrives off the main thread. */
    private void push(String message) throws InterruptedException {
        // The join is limited to 10000 ms, so a handler that hangs lets the test continue to its
        // assertions instead of blocking forever.
        Thread thread = new Thread(() -> VelridexSdkManager.getInstance(app).handleFireBaseMessage(app, message));
        thread.start();
        thread.join(10000);
    }

    @Test
    public void campaignStartedMonitorsTheVenueOfTheEvent() throws Exception {
        startApp();
        push("{\"action\":\"CAMPAIGN_STARTED\",\"data\":[24]}");

        // Campaign 24 puts polygon 2 into polygonMonitoringList. The service intent below must
        // carry the same id.
        assertNotNull(VelridexSdk.polygonMonitoringList.get(2));
        Intent monitor = null;
        // All started services are drained and the last LocationPolygonMonitorService intent is
        // kept. If none was started, monitor stays null and the next line fails with a
        // NullPointerException.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(LocationPolygonMonitorService.class.getName())) monitor = started;
        }
        assertEquals(1, monitor.getIntExtra("monitor_action", -1));
        assertEquals(2, monitor.getIntExtra("id", -1));
        assertTrue(backend.requests().contains("GET /api/event/24 200"));
    }

    @Test
    public void campaignDeletedRemovesTheEventAndItsContentFromTheCache() throws Exception {
        startApp();
        VelridexSettings settings = VelridexSettings.getInstance(app);
        assertNotNull(settings.getCachedEvent(app, 10));

        push("{\"action\":\"CAMPAIGN_DELETED\",\"data\":[10]}");

        assertNull(settings.getCachedEvent(app, 10));
        assertNull(settings.getCachedPayloadJson(app, 101));
        assertNull(settings.getCachedSurveyJson(app, 201));
        // Deleting campaign 10 also removes its payload 101, its survey 201 and its entry in venue
        // 1's cached event list.
        assertFalse(settings.getCachedVenue(app, 1).getEvents().stream().anyMatch(e -> e.getId() == 10));
    }

    @Test
    public void wakeUpDoesNothingAndConfigAndDeletionsNeedNoEvent() throws Exception {
        startApp();
        int before = backend.requests().size();
        push("{\"action\":\"WAKE_UP\",\"data\":[]}");
        // Comparing the request count before and after shows WAKE_UP sent nothing to the backend.
        assertEquals(before, backend.requests().size());

        push("{\"action\":\"PAYLOAD_DELETED\",\"data\":[101]}");
        // PAYLOAD_DELETED with id 101 makes the SDK look up event 101, which answers 404 and is
        // logged. The cached payload is still removed.
        assertTrue(backend.requests().contains("GET /api/event/101 404"));
        assertNull(VelridexSettings.getInstance(app).getCachedPayloadJson(app, 101));
        assertTrue(sdkLog().contains("No event found where id = 101"));

        VelridexSettings.getInstance(app).setPrivacyText("An older privacy text.");
        push("{\"action\":\"CONFIG_UPDATED\",\"data\":[]}");
        waitFor("the config refreshed", () -> VelridexSettings.getInstance(app).getPrivacyText().startsWith("We use"));
    }

    @Test
    public void aCampaignCreatedWhileTheClientStillConnectsIsCached() throws Exception {
        startApp();
        setStatic("VelridexSdkManager", "mInstance", null);   // as after a cold start: a new manager, its client connecting
        // The cached event 24 is removed first, so finding it afterwards proves the
        // CAMPAIGN_CREATED push cached it again.
        VelridexSettings.getInstance(app).removeCachedEventJson(app, 24);

        push("{\"action\":\"CAMPAIGN_CREATED\",\"data\":[24]}");
        assertNotNull(VelridexSettings.getInstance(app).getCachedEvent(app, 24));
        waitFor("the geofences", () -> sdkLog().contains("event found where id = 24"));
    }

    @Test
    public void pushTokenIsSentOnceInitialisedAndStoredBefore() throws Exception {
        VelridexSdk.registerPushToken(app, "early-token");
        // Before startApp the token is only kept in the token_pref preferences under token. After
        // startup both the early and the late token must reach the backend.
        assertEquals("early-token", app.getSharedPreferences("token_pref", Context.MODE_PRIVATE).getString("token", ""));

        startApp();
        VelridexSdk.registerPushToken(app, "late-token");
        waitFor("both tokens", () -> backend.tokens().toString().contains("late-token")
                && backend.tokens().toString().contains("early-token"));
    }
}

package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

public class VenueEntryTest extends VelridexTestCase {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void enteringAVenueNotifiesItsEnterContentAndReportsItTriggered() throws Exception {
        startApp();
        runStartedServices();
        moveDeviceTo(38.7001, -9.1409);   // inside Harbour Hall's geofence: polygon monitoring starts
        runStartedServices();
        assertTrue(sdkLog().contains("Added polygon 1 to monitoring"));

        moveDeviceTo(38.7007, -9.1400);   // inside its polygon
        waitFor("payload 101 reported triggered", () -> VelridexSettings.getInstance(app).isPayloadTriggered(app, 101));
        waitFor("survey 201 reported triggered", () -> VelridexSettings.getInstance(app).isSurveyTriggered(app, 201));
        assertTrue(backend.requests().contains("PUT /api/payloads/101 200"));
        assertNotNull(backend.find("payloads", 101).get("activationTime"));
        assertNotNull(shadowOf(notifications()).getNotification(101));
        assertNotNull(shadowOf(notifications()).getNotification(201));
        // exit content waits for the exit
        assertFalse(VelridexSettings.getInstance(app).isPayloadTriggered(app, 105));
        assertEquals(0, VelridexSdk.polygonMonitoringList.size());
    }

    @Test
    public void leavingAVenueNotifiesItsExitContent() throws Exception {
        startApp();
        moveDeviceTo(38.7106, -9.1300);   // inside Market Square's geofence
        moveDeviceTo(38.7300, -9.1000);   // far away
        waitFor("payload 111 reported triggered", () -> VelridexSettings.getInstance(app).isPayloadTriggered(app, 111));
        assertNotNull(shadowOf(notifications()).getNotification(111));
        assertFalse(VelridexSettings.getInstance(app).isPayloadTriggered(app, 101));
    }
}

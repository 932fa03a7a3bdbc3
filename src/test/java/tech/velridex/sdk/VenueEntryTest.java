/*
 * Checks venue entry and exit from simulated GPS fixes. Two tests start the showcase app against
 * the example data and move the device into and out of its venues. One starts the polygon monitor
 * and proximity services directly, with polygons built here, and reads the geofence broadcasts
 * they send.
 */
package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Set;
import java.util.TreeSet;

public class VenueEntryTest extends VelridexTestCase {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void enteringAVenueNotifiesItsEnterContentAndReportsItTriggered() throws Exception {
        startApp();
        // Runs the services that starting the app launched, before the first fix; the second run
        // picks up the monitoring that entering the geofence started.
        runStartedServices();
        moveDeviceTo(38.7001, -9.1409);   // inside Harbour Hall's geofence: polygon monitoring starts
        runStartedServices();
        assertTrue(sdkLog().contains("Added polygon 1 to monitoring"));

        moveDeviceTo(38.7007, -9.1400);   // inside its polygon
        // Payload 101 and survey 201 are the venue's enter content; each is also expected as a
        // notification under its own id.
        waitFor("payload 101 reported triggered", () -> VelridexSettings.getInstance(app).isPayloadTriggered(app, 101));
        waitFor("survey 201 reported triggered", () -> VelridexSettings.getInstance(app).isSurveyTriggered(app, 201));
        assertTrue(backend.requests().contains("PUT /api/payloads/101 200"));
        assertNotNull(backend.find("payloads", 101).get("activationTime"));
        assertNotNull(shadowOf(notifications()).getNotification(101));
        assertNotNull(shadowOf(notifications()).getNotification(201));
        // exit content waits for the exit
        assertFalse(VelridexSettings.getInstance(app).isPayloadTriggered(app, 105));
        // Handling the entry leaves no polygon monitored.
        assertEquals(0, VelridexSdk.polygonMonitoringList.size());
    }

    @Test
    public void bothLocationServicesCheckEveryPolygonAndKeepTheVenueInsideTheApp() {
        ServiceController<LocationPolygonMonitorService> monitor = Robolectric.buildService(LocationPolygonMonitorService.class).create();
        // Points are comma pairs joined by semicolons; polygon 1 spans 0 to 1 and so never holds
        // the fix at 2.5,2.5.
        monitor.withIntent(monitorCommand(1, "0.0,0.0;0.0,1.0;1.0,1.0;1.0,0.0")).startCommand(0, 1);   // away, checked once
        String here = "2.0,2.0;2.0,3.0;3.0,3.0;3.0,2.0";
        monitor.withIntent(monitorCommand(2, here)).startCommand(0, 2);
        for (int venue : new int[]{3, 4}) {                                                          // two at the same place
            // Venues 3 and 4 go straight into the SDK's monitoring list with polygon 2's points,
            // so the fix lies inside venues 2, 3 and 4 while 1 stays outside.
            VelridexSdk.polygonMonitoringList.put(venue, new VelridexPolygon(HelpersLocationHelper.decodeLocation(here), 2));
        }
        Robolectric.buildService(ProximityLocationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        moveDeviceTo(2.5, 2.5);
        Set<Integer> entered = new TreeSet<>();
        // A TreeSet keeps the venue ids sorted and counts each once, so repeat broadcasts for a
        // venue still give [2, 3, 4]; a missing extra would show as -1.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (!LocationVelridexGeofenceReceiver.ACTION_RECEIVE_GEOFENCE.equals(sent.getAction())) continue;
            assertEquals(app.getPackageName(), sent.getPackage());
            entered.add(sent.getIntExtra("venue_id", -1));
        }
        assertEquals("[2, 3, 4]", entered.toString());
    }

    private Intent monitorCommand(int id, String polygon) {
        return new Intent(app, LocationPolygonMonitorService.class).putExtra("monitor_action", 1)
                .putExtra("id", id).putExtra("polygon", polygon).putExtra("mode", 2);
    }

    @Test
    public void leavingAVenueNotifiesItsExitContent() throws Exception {
        startApp();
        moveDeviceTo(38.7106, -9.1300);   // inside Market Square's geofence
        moveDeviceTo(38.7300, -9.1000);   // far away
        waitFor("payload 111 reported triggered", () -> VelridexSettings.getInstance(app).isPayloadTriggered(app, 111));
        assertNotNull(shadowOf(notifications()).getNotification(111));
        // 101 is Harbour Hall's enter content in the first test; only Market Square is visited
        // here, so it stays unreported.
        assertFalse(VelridexSettings.getInstance(app).isPayloadTriggered(app, 101));
    }
}

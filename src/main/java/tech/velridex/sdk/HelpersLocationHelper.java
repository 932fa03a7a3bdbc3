/*
 * Static location helpers for the SDK: they start and stop ProximityLocationService, register
 * venue polygons both in VelridexSdk.polygonMonitoringList and with LocationPolygonMonitorService,
 * turn venue corners into LatLng lists or a compact string, and test whether a fix lies inside a
 * polygon. Polygons reach the monitor service as the string from encodeLocation, which
 * decodeLocation parses back. The latest reported fixes are kept as text in the default shared
 * preferences. The location-off dialog is shown over whichever activity setActivity last stored.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Location plumbing shared by the SDK: the location service, venue polygon monitoring, the
 * polygon encoding and the point-in-polygon test.
 */
final class HelpersLocationHelper {

    private static final String TAG = HelpersLocationHelper.class.getSimpleName();
    private static final String KEY_LOCATION_UPDATES_RESULT = "location-update-result";
    /**
     * Held statically so code without an activity of its own can still show the dialog; it stays
     * set until setActivity replaces it.
     */
    private static Activity sActivity;

    private HelpersLocationHelper() {}

    static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names; Integer.MAX_VALUE asks for every running service
        // the manager reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    static void startLocationService(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ProximityLocationService.class));
    }

    static void stopLocationService(Context context) {
        context.stopService(new Intent(context, ProximityLocationService.class));
        // Both the Android stop request and the service's own static stop are issued, and the
        // second runs even when the service was not running.
        ProximityLocationService.stop();
    }

    /**
     * Monitors the venue polygon in both location services: ProximityLocationService reads the
     * SDK's list, LocationPolygonMonitorService gets the command.
     */
    static void addPolygonToMonitoring(Context context, int id, List<RestVelridexVenue.Location> locations, int mode) {
        // The SDK's list is updated first and keyed by venue id, so a second call with the same id
        // replaces the earlier polygon.
        VelridexSdk.polygonMonitoringList.put(id, new VelridexPolygon(convertLocationToLatLng(locations), mode));
        Intent intent = new Intent(context, LocationPolygonMonitorService.class);
        // Action 1 adds a polygon and action 2 removes one, as read by
        // LocationPolygonMonitorService; the polygon goes along as encodeLocation's string.
        intent.putExtra("monitor_action", 1);
        intent.putExtra("id", id);
        intent.putExtra("polygon", encodeLocation(locations));
        intent.putExtra("mode", mode);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * With a null context only the SDK's list is updated.
     */
    static void removePolygonFromMonitoring(Context context, int id) {
        VelridexSdk.polygonMonitoringList.remove(id);
        if (context != null) {
            Intent intent = new Intent(context, LocationPolygonMonitorService.class);
            intent.putExtra("monitor_action", 2);
            intent.putExtra("id", id);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    static List<LatLng> convertLocationToLatLng(List<RestVelridexVenue.Location> locations) {
        List<LatLng> latLngs = new ArrayList<>();
        for (RestVelridexVenue.Location location : locations) {
            latLngs.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        return latLngs;
    }

    /**
     * "lat,lng;lat,lng;..." — read back by decodeLocation.
     */
    static String encodeLocation(List<RestVelridexVenue.Location> locations) {
        StringBuilder sb = new StringBuilder();
        for (RestVelridexVenue.Location location : locations) {
            // The separator goes only between points, so two corners give "38.7,-9.1;38.8,-9.2"
            // with no trailing semicolon.
            if (sb.length() > 0) sb.append(';');
            sb.append(location.getLatitude()).append(',').append(location.getLongitude());
        }
        return sb.toString();
    }

    static List<LatLng> decodeLocation(String encoded) {
        List<LatLng> latLngs = new ArrayList<>();
        // Null or empty gives an empty list, because splitting "" would yield one empty item that
        // fails to parse.
        if (encoded == null || encoded.isEmpty()) return latLngs;
        for (String point : encoded.split(";")) {
            String[] latLng = point.split(",");
            // Each point needs both parts: a point without a comma throws
            // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
            latLngs.add(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        }
        return latLngs;
    }

    /**
     * Ray casting: a point is inside when a ray from it crosses the polygon's edges an odd number
     * of times.
     */
    static boolean isPointInPolygon(Location location, List<LatLng> polygon) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        boolean inside = false;
        // j trails i by one and starts at the last corner, so each pass tests the edge from corner
        // j to corner i, and the closing edge from last to first is included. An empty polygon
        // makes no pass and gives false.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            // The first test keeps only edges that straddle the point's longitude, which also
            // keeps the division below from dividing by zero. The second finds the edge's latitude
            // at that longitude and counts a crossing when the point lies below it. Example: unit
            // square, point (0.5, 0.5): only the edges at latitude 0 and 1 straddle; 0.5 < 0 fails
            // and 0.5 < 1 holds, so there is one crossing and the point is inside.
            if ((a.longitude > lng) != (b.longitude > lng)
                    && lat < (b.latitude - a.latitude) * (lng - a.longitude) / (b.longitude - a.longitude) + a.latitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    static void setLocationUpdatesResult(Context context, List<Location> locations) {
        // The header gives the count of fixes and the current time in the default locale, and each
        // fix follows on its own line as "(38.6, -9.2)". The key is overwritten, so only the
        // latest batch is kept.
        StringBuilder sb = new StringBuilder(locations.size() + " location(s) reported "
                + DateFormat.getDateTimeInstance().format(new Date()) + ":");
        for (Location location : locations) {
            sb.append("\n(").append(location.getLatitude()).append(", ").append(location.getLongitude()).append(')');
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_LOCATION_UPDATES_RESULT, sb.toString()).apply();
    }

    static String getLocationUpdatesResult(Context context) {
        // Empty string until a batch has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LOCATION_UPDATES_RESULT, "");
    }

    static void setActivity(Activity activity) {
        sActivity = activity;
    }

    /**
     * Asks to turn location on, over the activity given to setActivity; without one it only logs.
     */
    static void showLocationAlertDialog(Context context) {
        // Logged first, so the event is recorded even when no dialog can be shown.
        L.e(TAG, "Location is off or not permitted");
        // A missing or finishing activity cannot host a dialog, so nothing is shown in that case.
        if (sActivity == null || sActivity.isFinishing()) return;
        new AlertDialog.Builder(sActivity)
                .setMessage(R.string.default_location_permission_explanation)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        sActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .show();
    }
}

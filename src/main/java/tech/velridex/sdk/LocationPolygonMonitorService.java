/*
 * Keeps a foreground service running that watches the device location against a set of polygons,
 * each stored under an integer id. Start intents with the extra monitor_action add or update a
 * polygon (1 and 3) or remove one (2). Each add connects the Google API client, whose onConnected
 * callback builds two location requests and checks location settings. The settings result
 * (onResult) then starts fused location updates at high or balanced accuracy. Every fix runs
 * through locationChanged, which broadcasts entry into a polygon and drops polygons that were
 * entered or were single-check. Once no polygon remains, updates are removed and the foreground
 * state ends.
 */
package tech.velridex.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * The service is its own Google API connection listener and its own receiver for the
 * location-settings check result, so connection and settings events all come back to this
 * instance.
 */
public class LocationPolygonMonitorService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult> {
    private final String TAG = VelridexConstants.getPriorityTag(getClass().getSimpleName());
    /**
     * Intervals are in milliseconds. The high-accuracy request asks for a fix every 10 s and
     * accepts them as often as every 2 s. The balanced request asks every 300 s (5 min) and
     * accepts them as often as every 60 s.
     */
    public final long HIGH_ACCURACY_UPDATE_INTERVAL = 10 * 1000;
    public final long HIGH_ACCURACY_FASTEST_INTERVAL = 2 * 1000;
    public final long BALANCED_UPDATE_INTERVAL = 300 * 1000;
    public final long BALANCED_FASTEST_INTERVAL = 60 * 1000;
    public final long BALANCED_WAIT_TIME_INTERVAL = 60 * 60 * 1000;
    /**
     * Monitored polygons keyed by the id from the start intent; every read and write of it in this
     * class happens inside a block synchronized on the array itself.
     */
    private SparseArray<VelridexPolygon> polygonMonitoringList = new SparseArray<>();

    /**
     * The fused client delivers fixes to mLocationCallback, and that same callback instance is
     * passed to removeLocationUpdates to end the registration.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Created on the first polygon add and then reused; its connection triggers
     * createLocationRequests, and the settings check runs through it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Both requests are rebuilt on every createLocationRequests call; startLocationUpdates picks
     * one of them from the reported GPS state.
     */
    private LocationRequest mHighAccuracyRequest;
    private LocationRequest mBalancedAccuracyRequest;

    public LocationPolygonMonitorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: " + VelridexConstants.getPriorityTag(getClass().getSimpleName()));

        // The service enters the foreground right away. From Android O a channel-backed
        // notification is needed, so startInForeground builds one; older versions get a bare
        // Notification with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startInForeground();
        } else
            startForeground(1, new Notification());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result only logs and returns; otherwise each fix in the batch goes
                // through locationChanged in list order.
                if (locationResult == null) {
                    L.d(TAG, "onResult: Failed to Start Location Updates!");
                    return;
                } else {
                    L.d(TAG, "onResult: Starting Location Updates...");
                    for (Location location : locationResult.getLocations()) {
                        locationChanged(location);
                    }
                }
            }
        };
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@   Service Started");
        // Under START_STICKY the intent can be null after a restart, and intents without extras
        // are ignored as well, so only the foreground call below runs in those cases.
        if (intent != null && intent.getExtras() != null) {
            // -1 is the fallback when monitor_action is missing; any value other than 1, 2 or 3
            // matches no branch and does nothing.
            int action = intent.getIntExtra("monitor_action", -1);
            if (action == -1) {
                L.d(TAG, "MONITORING_UNDEFINED_EXTRA");
            } else if (action == 1) {
                // The id, encoded polygon and mode are passed on unchecked, so a missing id or
                // mode arrives as -1; a mode of -1 makes the polygon single-check, as
                // isSingleCheckMode shows.
                int id = intent.getIntExtra("id", -1);
                String encodedPolygon = intent.getStringExtra("polygon");
                int mode = intent.getIntExtra("mode", -1);
                List<LatLng> polygon = HelpersLocationHelper.decodeLocation(encodedPolygon);
                L.d(TAG, "Adding polygon " + String.valueOf(id) + " to monitoring, with mode " + String.valueOf(mode));
                addPolygonToMonitoring(id, polygon, mode);
            } else if (action == 3) {
                int id = intent.getIntExtra("id", -1);
                String encodedPolygon = intent.getStringExtra("polygon");
                int mode = intent.getIntExtra("mode", -1);
                List<LatLng> polygon = HelpersLocationHelper.decodeLocation(encodedPolygon);
                L.d(TAG, "MONITORING_CONFIG_UPDATE " + String.valueOf(id) + " to monitoring, with mode " + String.valueOf(mode));
                addPolygonToMonitoring(id, polygon, mode);
            } else if (action == 2) {
                int id = intent.getIntExtra("id", -1);
                L.d(TAG, "Removing polygon " + String.valueOf(id));
                removePolygonFromMonitoring(id);
            }
        }

        // Repeated on every start command, so the service re-enters the foreground each time it is
        // started, including after stopLocationUpdates called stopForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startInForeground();
        } else
            startForeground(1, new Notification());

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Location updates are removed before the API client is disconnected.
        stopLocationUpdates();
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
    }

    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must match the one passed to NotificationCompat.Builder below; with
            // IMPORTANCE_NONE, notifications posted to the channel are not shown.
            String channelId = "tech.velridex.ps";
            String channelName = "Polygon Location Service";
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setDescription("Polygon Location Service");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = new NotificationCompat.Builder(this, "tech.velridex.ps")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Id 2 is used here and id 1 in the pre-O path; startForeground needs a non-zero id.
        startForeground(2, notification);
    }

    // Broadcasts the current location locally so that listeners can show it
    private void checkLocationUpdate(Location location) {

        // The message falls back to "no location" for a null fix; local receivers must register
        // for the action event-location-updated to get it.
        String str = "no location";
        if (location != null) {
            str = "[checkLocationUpdate]" + ":   " + String.format("latitude = %f longitude = %f",
                    location.getLatitude(), location.getLongitude());
        }
        L.d("checkLocationUpdate", "event-location-updated");
        Intent intent = new Intent("event-location-updated");
        // You can also include some extra data.
        intent.putExtra("locationupdatemessage", str);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Adds a new polygon, or, for an id already present, switches it to continuous mode only when
     * mode is 1; any other mode leaves the stored entry as it was, polygon included. Example: id 7
     * is stored with mode 0; a later start with mode 1 makes it continuous, but a start after that
     * with mode 0 does not make it single-check again.
     */
    private void addPolygonToMonitoring(int id, List<LatLng> polygon, int mode) {
        synchronized (polygonMonitoringList) {
            VelridexPolygon p = this.polygonMonitoringList.get(id);

            if (p == null) {
                polygonMonitoringList.put(id, new VelridexPolygon(polygon, mode));
                L.d(TAG, "Added polygon " + String.valueOf(id) + " to monitoring, with mode " + String.valueOf(mode));
            } else if (mode == 1) {
                p.setMode(mode);
                L.d(TAG, "Updated polygon mode to" + String.valueOf(mode));
            } else {
                L.d(TAG, "Polygon " + String.valueOf(id) + " already exists and has mode " + String.valueOf(mode));
            }
        }
        // Runs after every add or update, even when nothing changed, so location updates are
        // requested again whenever a polygon is submitted.
        initializeGoogleApiForLocationUpdates();
    }

    /**
     * Removing an id that is not present does nothing. Updates are not stopped here; they stop on
     * the next fix, when locationChanged finds the array empty.
     */
    private void removePolygonFromMonitoring(int id) {
        synchronized (polygonMonitoringList) {
            polygonMonitoringList.remove(id);
            L.d(TAG, "Removed polygon " + String.valueOf(id));

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void initializeGoogleApiForLocationUpdates() {
        if (mGoogleApiClient == null) // get a new client if the old one is unavailable
            mGoogleApiClient = VelridexSdkManager.getGoogleApiClient(getApplicationContext(), this, this);

        // If the client is not yet connected, connect() completes asynchronously and onConnected
        // builds the requests. If it is already connected, the requests are rebuilt at once, which
        // repeats the settings check.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            L.d(TAG, "initializeGoogleApiForLocationUpdates: restarting location requests...");
            createLocationRequests();
        }
    }

    private ResultCallback<Status> mLocationUpdateResultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            if (status.isSuccess()) {
                L.d(TAG, "ResultCallback: Starting Location Updates...");
            } else {
                L.d(TAG, "ResultCallback: Failed to Start Location Updates w/ Status: " + status);
            }
        }
    };

    /**
     * Uses high accuracy only when the settings check reports GPS as both present and usable, and
     * balanced accuracy otherwise. Fixes are delivered on the looper of the thread that calls
     * this.
     */
    private void startLocationUpdates(LocationSettingsStates locationState) {
        try {
            L.d(TAG, "startLocationUpdates:");
            LocationRequest locationRequest;
            if (locationState.isGpsPresent()) {
                if (locationState.isGpsUsable()) {
                    L.d(TAG, "startLocationUpdates: Requesting Location Updates w/ GPS.");
                    locationRequest = mHighAccuracyRequest;
                } else {
                    L.d(TAG, "startLocationUpdates: Location Updates w/ Balanced Accuracy.");
                    locationRequest = mBalancedAccuracyRequest;
                }
            } else {
                L.d(TAG, "startLocationUpdates: Location Updates w/ Balanced Accuracy.");
                locationRequest = mBalancedAccuracyRequest;
            }
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
            L.e(TAG, "startLocationUpdates: Exception during location update request:" + e.getLocalizedMessage());
            HelpersLocationHelper.showLocationAlertDialog(getApplicationContext());
        }
    }

    private void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            // Updates are removed only when the API client exists; the client itself is
            // disconnected in onDestroy, not here.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            L.d(TAG, "onConnectionSuspended: Removing Location Updates...");
        } else {
            L.e(TAG, "onConnectionSuspended: Google API Client is NULL!");
        }

        // From O the service only leaves the foreground and removes its notification, and it keeps
        // running; before O the service stops itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            stopSelf();
        }
    }

    /**
     * Both requests go into one settings check. Its result comes back to onResult on this service,
     * which starts updates only on SUCCESS.
     */
    private void createLocationRequests() {
        L.e(TAG, "createLocationRequests");
        mHighAccuracyRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(HIGH_ACCURACY_UPDATE_INTERVAL)
                .setFastestInterval(HIGH_ACCURACY_FASTEST_INTERVAL);

        mBalancedAccuracyRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(BALANCED_UPDATE_INTERVAL)
                .setFastestInterval(BALANCED_FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mHighAccuracyRequest)
                .addLocationRequest(mBalancedAccuracyRequest);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(this);

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        L.d(TAG, "onConnected: creating location requests...");
        createLocationRequests();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection removes location updates and takes the service out of the
        // foreground.
        stopLocationUpdates();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Failures are only logged; no retry or resolution is attempted here.
        int errorCode = connectionResult.getErrorCode();
        L.e(TAG, "Connection to Google Play services failed with error code " + errorCode);
    }


    /**
     * Runs under the array lock for each fix. Example: polygon 3 is continuous, polygon 5 is
     * single-check, and a fix falls outside both. Polygon 5 is removed, 3 stays, and the location
     * is broadcast locally. A later fix inside 3 sends the geofence broadcast with venue_id 3 and
     * removes 3, and the now empty array stops updates.
     */
    private void locationChanged(Location location) {
        synchronized (polygonMonitoringList) {
            L.d(TAG, "onLocationChanged: new location Lat:Lng " + location.getLatitude() + " : " + location.getLongitude() +
                    "/ Accuracy : " + location.getAccuracy());

            // Reached when every polygon was removed after the previous fix, for example by a
            // remove command.
            if (polygonMonitoringList.size() == 0) {
                // Nothing left to monitor, so stop the requests for location updates
                L.d(TAG, "onLocationChanged: Monitoring Lists are Empty. Unregistering to Location Updates.");
                stopLocationUpdates();
                return;
            }

            // Compare the current location with each monitored polygon

            // Walked from the end, so a removal does not shift the polygons still to be checked.
            for (int i = polygonMonitoringList.size() - 1; i >= 0; i--) {
                // The key is the polygon id, not the index i, and it is the value sent as
                // venue_id.
                int j = polygonMonitoringList.keyAt(i);
                VelridexPolygon p = polygonMonitoringList.get(j);
                boolean isInPlace = HelpersLocationHelper.isPointInPolygon(location, p.getPolygon());
                if (isInPlace == true) {
                    L.d(TAG, "Current Location is inside Polygon w/ ID: " + j);
                    // A broadcast kept inside this app, unlike the local one sent by
                    // checkLocationUpdate.
                    Intent i1 = new Intent("tech.velridex.sdk.location.ACTION_RECEIVE_GEOFENCE");
                    i1.setPackage(getPackageName());
                    i1.putExtra("venue_id", j);
                    sendBroadcast(i1);
                    // An entered polygon is dropped, so it fires the geofence broadcast at most
                    // once until it is added again.
                    polygonMonitoringList.remove(j);
                } else {
                    // A single-check polygon gets one chance: the first fix outside it removes it
                    // without any broadcast.
                    if (p.isSingleCheckMode() == true) {
                        polygonMonitoringList.remove(j);
                        continue;
                    } else {
                        L.d(TAG, "Current Location is not inside Polygon w/ ID: " + j);

                        // Continuous polygons stay. The location is sent locally once for each
                        // continuous polygon the fix falls outside.
                        checkLocationUpdate(location);

                        L.d(TAG, "Current Location is not inside Polygon w/ ID: " + j + " -> removed from monitoring -> SINGLE_CHECk");
                    }
                }
            }

            // Checked again after the loop, so updates stop as soon as the last polygon is removed
            // rather than on the next fix.
            if (polygonMonitoringList.size() == 0) {
                L.d(TAG, "onLocationChanged: Monitoring Lists are Empty. Unregistering to Location Updates.");
                stopLocationUpdates();
            }

        }

    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        final LocationSettingsStates locationState = locationSettingsResult.getLocationSettingsStates();
        L.e(TAG, "onResult: " + status.getStatusCode());

        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                startLocationUpdates(locationState);
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                L.d(TAG, "onResult: Location Settings are not satisfied.");
                break;

        }
    }


    /**
     * Holds one monitored polygon and its mode. Mode 1 means the polygon is checked on every fix;
     * any other value means it is removed after the first fix outside it.
     */
    private class VelridexPolygon {
        private List<LatLng> polygon;
        private int mode;

        VelridexPolygon(List<LatLng> polygon, int mode) {
            this.polygon = polygon;
            this.mode = mode;
        }

        List<LatLng> getPolygon() {
            return polygon;
        }

        protected void setPolygon(List<LatLng> polygon) {
            this.polygon = polygon;
        }

        boolean isSingleCheckMode() {
            // -1, the default for a missing mode extra, also counts as single-check.
            return (this.mode != 1);
        }

        void setMode(int newMode) {
            this.mode = newMode;
        }


    }
}

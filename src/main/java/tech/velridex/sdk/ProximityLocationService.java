/*
 * Runs as a started foreground service that gets fused location updates and tests each fix against
 * the monitored polygons, broadcasting a venue id when one contains it. onStartCommand first moves
 * the service to the foreground and then connects the Google API client. Only once the client is
 * connected are the two location requests built and the location settings checked. onResult picks
 * the high-accuracy request when GPS is present and usable, or the balanced one otherwise, and
 * starts updates on the callback made in onCreate. The static isServiceStarted flag records
 * whether a start has happened since the last stop or destroy.
 */
package tech.velridex.sdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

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

/**
 * Acts as its own connection listener and location-settings callback, so both the client and the
 * settings check report back to this instance.
 */
public class ProximityLocationService extends Service implements
                                                      GoogleApiClient.ConnectionCallbacks,
                                                      GoogleApiClient.OnConnectionFailedListener,
                                                      ResultCallback<LocationSettingsResult> {


    public static final String TAG = ProximityLocationService.class.getSimpleName();
    private final long HIGH_ACCURACY_UPDATE_INTERVAL =  10 * 1000; // Update location every 10 seconds
    private final long HIGH_ACCURACY_FASTEST_INTERVAL = 5 * 1000; // 5 seconds

    private final long BALANCED_UPDATE_INTERVAL = 10 * 60 * 1000; // Update location every 10 minutes
    /**
     * Both requests let fixes be batched and delivered up to 30 s late, which is why the callback
     * walks a list of locations.
     */
    private final long MAX_WAIT_TIME_INTERVAL = 30 * 1000; // 30 seconds
    private final long FASTEST_INTERVAL = 2000; // 2 seconds
    /**
     * The balanced request accepts a fix at most once a minute, even when fixes are available
     * sooner.
     */
    private final long BALANCED_FASTEST_INTERVAL = 1 * 60 * 1000; // 1 minute

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Both stay null until createLocationRequests runs after connection, and startLocationUpdates
     * depends on that order.
     */
    private LocationRequest mHighAccuracyRequest;
    private LocationRequest mBalancedAccuracyRequest;

    /**
     * Created once in onCreate; removeLocationUpdates needs this same instance to stop the
     * updates.
     */
    private LocationCallback mLocationCallback;
    /**
     * Static, so isServiceExist answers across instances. onStartCommand sets it, and stop() and
     * onDestroy clear it.
     */
    private static boolean isServiceStarted = false;
    /**
     * Made lazily on the first start; stopLocationUpdates takes a non-null value as the sign that
     * updates may have been requested.
     */
    private GoogleApiClient mGoogleApiClient;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }


    @Override
    public void onCreate() {
        super.onCreate();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    Log.d(TAG, "onResult: Failed to Start Location Updates!");
                    return;
                }
                // One result can hold several batched fixes; each is tested against the polygons
                // before it is logged.
                for (Location location : locationResult.getLocations()) {
                    checkIfEnteredThePoygon(location);
                    L.d(TAG, "Lat:Lng " + location.getLatitude() + " : "
                                         + location.getLongitude() + "/ Accuracy : " + location.getAccuracy());
                }
            }
        };
    }


    /**
     * On O and later a channel must exist before a notification is posted to it; its id must match
     * the builder's "tech.velridex.pres".
     */
    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Location Service Started! oreo or higher");
            String id = "tech.velridex.pres";
            CharSequence name = "Pre Location Service";
            String description = "Pre Location services";
            // IMPORTANCE_NONE gives the channel no sound or shade presence, though the foreground
            // notification is still posted to it.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setDescription(description);

            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }


        // If the package lookup fails, appInfo stays null, every icon id stays 0, and the defaults
        // below are used.
        ApplicationInfo appInfo = null;

        try {
            appInfo = getPackageManager()
                .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = null;
        int largeImageInt = 0;
        int smallImageInt = 0;
        int smallWhiteImageInt = 0;

        if (appInfo != null && appInfo.metaData != null) {
            // Bundle.getInt returns 0 for a missing key, and getNotificationIcon reads 0 as "use
            // the bundled drawable".
            largeImageInt = appInfo.metaData.getInt("large_icon" );
            bitmap = BitmapFactory.decodeResource(this.getResources(), largeImageInt);
            smallImageInt = appInfo.metaData.getInt("small_icon");
            smallWhiteImageInt = appInfo.metaData.getInt("small_white_icon");
        }

        // Tapping the notification opens this app's notification settings screen.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // FLAG_UPDATE_CURRENT makes a repeat call with request code 0 refresh the existing
        // PendingIntent instead of creating a second one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Notification notification = new NotificationCompat.Builder(this,"tech.velridex.pres")
            .setOngoing(true)
            .setContentTitle("Running in background")

            .setContentIntent(pendingIntent)
            .setSmallIcon(getNotificationIcon(smallImageInt, smallWhiteImageInt))
            .setLargeIcon(bitmap==null? BitmapFactory.decodeResource(this.getResources(), R.drawable.tech_velridex_sdk_velridex): bitmap)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();

        // Uses id 2, while the older-release path in onStartCommand uses id 1.
        startForeground(2, notification);
    }


    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Location Service Started!");

        // Up to and including O, a blank Notification with id 1 is enough; later releases go
        // through startInForeground, which creates the channel and a full notification.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            startForeground(1, new Notification());
            Log.d(TAG, "Location Service Started! oreo");
        } else
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)   startInForeground();
        
        // Either starts a connection, with onConnected finishing the setup, or builds the requests
        // at once when the client is already connected.
        initializeGoogleApiForLocationUpdates();
        isServiceStarted = true;


        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    /**
     * On Lollipop and later the white small icon is picked, and otherwise the regular one; an id
     * of 0 falls back to a bundled drawable. Example: on API 30 with no small_white_icon entry,
     * the result is R.drawable.tech_velridex_sdk_velridex_icon.
     */
    private int getNotificationIcon(int iconSVRes, int iconVRes) {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int icon = 0;

        if (useWhiteIcon) {
            icon = iconVRes == 0 ? R.drawable.tech_velridex_sdk_velridex_icon : iconVRes;
        } else {
            icon = iconSVRes == 0 ? R.drawable.tech_velridex_sdk_velridex :iconSVRes;
        }
        return icon;
    }


    /**
     * Reached only from onResult on SUCCESS, after createLocationRequests has set both requests.
     */
    private void startLocationUpdates(LocationSettingsStates states) {
        try {
            L.d(TAG, "startLocationUpdates:");
            LocationRequest locationRequest;
            if (states.isGpsPresent() && states.isGpsUsable()) {
                L.d(TAG, "startLocationUpdates: "+ "Requesting Location Updates w/ GPS.");
                locationRequest = mHighAccuracyRequest;
            }
            else {
                L.d(TAG, "startLocationUpdates: "+ "Location Updates w/ Balanced Accuracy.");
                locationRequest = mBalancedAccuracyRequest;
            }
            // Updates are delivered on the looper of the thread that runs this call, which is the
            // thread delivering onResult.
            fusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback,
                Looper.myLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
            L.e(TAG, "startLocationUpdates: "
                + "Exception during location update request:" + e.getLocalizedMessage());

            HelpersLocationHelper
                .showLocationAlertDialog(getApplicationContext());
        }
    }

    public static boolean isServiceExist() {
        return isServiceStarted;
    }

    /**
     * Only clears the flag; it neither stops the service nor removes its location updates.
     */
    public static void stop() {
        Log.i(ProximityLocationService.TAG, "stop() Stopping location tracking");
        isServiceStarted = false;
    }


    private void stopLocationUpdates() {
        // Updates are removed only when the client exists, because requests are made only after it
        // has been created and connected.
        if(mGoogleApiClient != null) {
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
            L.d(TAG, "onConnectionSuspended: "
                + "Removing Location Updates...");
        } else {
            L.e(TAG, "onConnectionSuspended: "
                + "Google API Client is NULL!");
        }
         // On O and below the service stops itself; above O it only leaves the foreground and
         // removes its notification.
         if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            stopSelf();
        } else {
            stopForeground(true);
        }

    }


    /**
     * Both requests go into one settings check, so the result says whether the device settings can
     * meet them; the answer arrives in onResult.
     */
    private void createLocationRequests() {
        mHighAccuracyRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(HIGH_ACCURACY_UPDATE_INTERVAL) // Update location every 10 seconds
            .setFastestInterval(FASTEST_INTERVAL) // 2 seconds
            .setMaxWaitTime(MAX_WAIT_TIME_INTERVAL); // 30 seconds

        mBalancedAccuracyRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(BALANCED_UPDATE_INTERVAL)
            .setFastestInterval(BALANCED_FASTEST_INTERVAL)
            .setMaxWaitTime(MAX_WAIT_TIME_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(mHighAccuracyRequest)
            .addLocationRequest(mBalancedAccuracyRequest);

        // Needs mGoogleApiClient to be connected, which is why this runs only from onConnected or
        // from the already-connected path.
        PendingResult<LocationSettingsResult> result = LocationServices
            .SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(this);
    }

    /**
     * Initialize Google API client.
     */
    private void initializeGoogleApiForLocationUpdates() {
        // The client is reused across repeated onStartCommand calls, including restarts caused by
        // START_STICKY.
        if(mGoogleApiClient == null) {
            mGoogleApiClient = VelridexSdkManager.getGoogleApiClient(getApplicationContext(),
                this, this);
        }

        if(!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            // Returns early because onConnected builds the requests once the connection completes;
            // building them here as well would run the settings check twice.
            return;
        }

        createLocationRequests();
    }

    // ============================================================================================
    // Implemented Methods of Google API Callback Listeners
    // ============================================================================================
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        createLocationRequests();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failure is only logged, so no requests are built and no updates start for this start.
        int errorCode = connectionResult.getErrorCode();
        Log.e(TAG, "Connection to Google Play services failed with error code " + errorCode);
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();

        // Only SUCCESS starts updates; when settings need a change or cannot be changed, the
        // service keeps running without location updates.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS: {
                startLocationUpdates(locationSettingsStates);
                break;
            }
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                Log.d(TAG, "onResult: Location Settings are not satisfied.");
                //the user does not have location settings set correctly.
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag first makes isServiceExist report false while the updates are being
        // torn down.
        isServiceStarted = false;
        stopLocationUpdates();
    }

    /**
     * The map key is also the venue id that is broadcast. A matching polygon is handed to
     * removePolygonFromMonitoring with a null first argument right after its broadcast.
     */
    private void checkIfEnteredThePoygon(Location location) {
        // Walked from the end, so a removal does not shift the polygons still to be checked.
        for (int i = VelridexSdk.polygonMonitoringList.size() - 1; i >= 0; i--) {
            int key = VelridexSdk.polygonMonitoringList.keyAt(i);
            if (HelpersLocationHelper.isPointInPolygon(location, VelridexSdk.polygonMonitoringList.get(key).getPolygon())) {
                enteredPoygon(key);
                HelpersLocationHelper.removePolygonFromMonitoring(null, key);
            }
        }
    }

    private void enteredPoygon(int venueId) {
        // setPackage limits delivery of the broadcast to receivers in this app.
        Intent it =  new Intent("tech.velridex.sdk.location.ACTION_RECEIVE_GEOFENCE");
        it.setPackage(getPackageName());
        it.putExtra("venue_id", venueId);
        sendBroadcast(it);
    }
}

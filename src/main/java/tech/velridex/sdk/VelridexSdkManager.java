/*
 * Runs the SDK's location work from one lazily created manager. It connects a Google Play services
 * client, fetches venues and config through VelridexSdk, caches venues, events, payloads and
 * surveys in VelridexSettings, and registers one circular geofence per venue. startSession drives
 * the flow: it refreshes the privacy text and notification limit, then in the venue callback
 * stores the list, sets up geofences and rebuilds the cache. If the client is not yet connected,
 * onConnected repeats the geofence setup from the stored venues and flushes ids that endSession
 * queued for removal. handleFireBaseMessage parses push JSON and, by action, starts a session,
 * updates cached campaign data, adds geofences or polygon monitoring, or removes items, while
 * smaller helpers open SDK screens, schedule a periodic job, request fused location updates and
 * gather an in-memory log for emailing.
 */
package tech.velridex.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dreizak.miniball.highdim.Miniball;
import com.dreizak.miniball.model.ArrayPointSet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonSyntaxException;
import com.dorvezo.mailable_log.MailableLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

// PURPOSE:
//  - Hold Singleton of Velridex SDK
//  - Handle Scheduling Location Management (Start/End Session)
//  - All SDK calls go through VelridexSdkManager
//  - Handle Firebase Messaging Service
public final class VelridexSdkManager implements LoggingVelridexLogListener {

    // Google Play Services Variables
    private GoogleApiClient mGoogleApiClient;
    /**
     * Geofence request ids that endSession queued for removal. The list is kept after a failed
     * removal so onConnected or the next endSession can retry, and it is set to null only when a
     * removal succeeds.
     */
    private List<String> mRemoveGeofenceList;
    /**
     * Built once by getGeofencePendingIntent and then reused, so every addGeofences call hands
     * Play services the same intent.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Geofences built by the latest setupGeofences call; mAddGeofenceResultCallback reads its size
     * when it reports success.
     */
    private List<Geofence> mGeofenceList;
    /**
     * Replaced with an empty map by each setupGeofences call before the add request;
     * mAddGeofenceResultCallback walks both maps when an add succeeds.
     */
    private SparseArray<String> mSurveyLocationMap;
    private SparseArray<String> mPayloadLocationMap;
    /**
     * Last venue list returned by getVenues. onConnected reads it to set up geofences when the
     * venues arrived before the Play services client had connected.
     */
    private List<RestVelridexVenue> mVelridexVenues;
    /**
     * True between registerBroadcastReceiver and unRegisterBroadcastReceiver, so
     * unRegisterBroadcastReceiver calls Context.unregisterReceiver only after a registration it
     * recorded.
     */
    private boolean mReceiversIsRegistered;
    /**
     * Static, set to the manager by the constructor and handed out by getListener.
     */
    private static LoggingVelridexLogListener mLogListener;
    /**
     * Static, so the collected log text lasts as long as the process. log appends to it and
     * getLogs returns it, and nothing here trims it.
     */
    private static String mLogMessage = "";
    private ModelLogReporting mLogReporting;

    /**
     * Fallback notification limit. initPrivacy stores it when the server limit is outside 0 to
     * 9999 or when the config request fails.
     */
    private final int MAX_NOTIFICATION_LIMIT_DEFAULT = 10;
    /**
     * Exclusive upper bound: a server limit of 10000 or more counts as invalid and is replaced by
     * the default.
     */
    private final int MAX_NOTIFICATION_LIMIT_MAX = 10000;
    private final String MESSAGE_KEY = "data";
    private static VelridexSdkManager mInstance;

    // Manifest checking enabled
    private static boolean mManifestCheckingEnabled = true;

    /**
     * Static and created at most once by createBroadcastReceiver, so every register and unregister
     * call refers to the same receiver object.
     */
    private static LocationVelridexGeofenceReceiver mReceiver;

    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Milliseconds used by createLocationRequest: a 2 s preferred interval, a 10 s fastest
     * interval and a 120 s maximum wait, which lets fused location deliver fixes in batches up to
     * two minutes late.
     */
    private static final long UPDATE_INTERVAL = 2000, FASTEST_UPDATE_INTERVAL = 10000, MAX_WAIT_TIME = 120000;
    private static final float GEOFENCE_RADIUS_IN_METERS = 10000; // 10 KM
    private static final int GEOFENCE_LOITERING_DELAY_IN_MS = 30000;
    private static final int GEOFENCE_NOTIFICATION_RESPONSIVENESS_IN_MS = 300000;
    /**
     * One minute, set as the notification responsiveness of every venue geofence, so a transition
     * may be reported up to that long after it happens.
     */
    private static final int GEOFENCE_NOTIFICATION_RESPONSIVENESS_IN_MS_SHORT = 60000; // 1 min
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final String TAG = "VelridexSdkManager";
    /**
     * Exists only after addCheckLocationOnOff received an Activity. The location on/off wrappers
     * below delegate to it.
     */
    private CheckLocationOnOff checkLocationOnOff = null;

    // Singleton accessor
    public static synchronized VelridexSdkManager getInstance(Context context) {
        // Creation is lazy and synchronized, so the push thread and the main thread share one
        // manager. The first caller's context is the one captured by the connection callbacks,
        // and later context arguments are ignored.
        if (mInstance == null) {
            L.d(TAG, "VelridexSdkManager instantiated.");
            mInstance = new VelridexSdkManager(context);
        }

        return mInstance;
    }

    // Singleton Constructor, DO NOT CALL DIRECTLY
    private VelridexSdkManager(final Context context) {

        // Setup Broadcast Receiver
        createBroadcastReceiver();
        // The fused location client is created only while manifest checking is enabled.
        // setManifestCheckingEnabled therefore matters only if it is called before the first
        // getInstance, and with checking off mFusedLocationClient stays null.
        if (mManifestCheckingEnabled) {
            verifyBroadcastReceiverDeclaration(context);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        // Registers this instance both as the static listener and with VelridexSdk, so SDK log
        // lines reach log() and build up the mailable log text.
        mLogListener = this;
        VelridexSdk.addLogListener(this);

        // Both callbacks capture the constructor's context, which is the first caller's context
        // from getInstance. onConnected later uses it for geofence setup.
        mGoogleApiClient = getGoogleApiClient(context, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult result) {
                // An unresolvable error has occurred and a connection to Google APIs
                // could not be established.

                L.e(TAG, "GoogleApiClient.onConnectionFailed() result: " + result.getErrorMessage());
            }
        }, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {

                L.d(TAG, "onConnected: GoogleApiClient");

                // Handles the race with startSession. If venues arrived while the client was still
                // connecting, setupGeofences returned early, so the stored list is applied here
                // instead.
                if (mVelridexVenues != null) {
                    L.d(TAG, "onConnected: mVelridexVenues is NN.");
                    if (context != null) {
                        setupGeofences(context, mVelridexVenues);
                        L.d(TAG, "onConnected: GoogleApiClient connected!!!!");
                    } else {
                        L.e(TAG, "context leaked");
                    }

                }

                // Remove the Geofences still waiting for removal
                removeSavedGeofences();
            }

            @Override
            public void onConnectionSuspended(int i) {
                // The connection to Google Play services was lost for some reason.
                if (i == CAUSE_NETWORK_LOST) {
                    L.d(TAG, "onConnectionSuspended: due to Network Lost.");
                } else if (i == CAUSE_SERVICE_DISCONNECTED) {
                    L.d(TAG, "onConnectionSuspended: due to Service Disconnected.");
                } else {
                    L.d(TAG, "onConnectionSuspended: w/ unknown cause.");
                }
            }
        });
        // connect is asynchronous, and its outcome arrives in the callbacks above. isConnected
        // checks elsewhere can be false for a while after construction.
        mGoogleApiClient.connect();

    }

    /**
     * Returns the shared static receiver, which stays null until createBroadcastReceiver has run
     * during the first manager construction.
     */
    public static LocationVelridexGeofenceReceiver getBroadcastReceiver() {
        Log.e(TAG, "startSession mReceiver:  " + mReceiver);
        return mReceiver;
    }

    @Override
    public void log(String logData) {
        // Each entry is the current date, a line break, the text and a separator line. log("x")
        // appends the date, " \n", "x" and then the underscores ending in a newline.
        String LINE = "_______________________________\n";
        String str = new Date() + " \n" + logData + LINE;
        mLogMessage = mLogMessage.concat(str);
    }

    public static LoggingVelridexLogListener getListener() {
        return mLogListener;
    }



    // Build a new GoogleApiClient.
    public static GoogleApiClient getGoogleApiClient(Context context,
                                                     GoogleApiClient.OnConnectionFailedListener connectionFailedListener,
                                                     GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        // Builds a client with only the LocationServices API. It is not connected here, so the
        // caller must call connect, as the constructor does.
        return new GoogleApiClient.Builder(context)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addConnectionCallbacks(connectionCallbacks)
                .addApi(LocationServices.API).build();
    }

    /**
     * Thrown without a throws clause, so the exception is unchecked and reaches the caller when
     * fine location has not been granted.
     */
    protected static void verifyLocationPermission(Context context) {


        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new ExceptionsVelridexSdkException("ACCESS_FINE_LOCATION Not Granted Yet!");
        }
    }

    protected static void createBroadcastReceiver() {
        // Setup Broadcast Receiver
        if (mReceiver == null) {
            // Only the first call creates the receiver. Later calls keep it, so registrations and
            // unregistrations always use the same object.
            mReceiver = new LocationVelridexGeofenceReceiver();
            L.e(TAG, "createBroadcastReceiver" + mReceiver);
        }
    }

    // Throw exception if LocationVelridexGeofenceReceiver is not declared properly
    protected static void verifyBroadcastReceiverDeclaration(Context context) {

        L.d(TAG, "verifyBroadcastReceiverDeclaration" + mReceiver);
        // Checks the static field that createBroadcastReceiver sets. The constructor runs that
        // method first, so the check depends on that order.
        if (mReceiver == null) {
            throw new ExceptionsVelridexSdkException("The LocationVelridexGeofenceReceiver is not properly declared in " +
                    "AndroidManifest.xml.");
        }

    }

    /**
     * Default entry point: a new session with no config update and a limit of -1. initPrivacy
     * treats -1 as no local limit, so the server value is used.
     */
    void startSession(Context context) {
        startSession(context, true, false, -1);
    }

    /**
     * isNewSession or isUpdateConfig triggers a config refresh and geofence setup, and only
     * isNewSession also sends the push token and initializes the mailable log. With both false,
     * only the venue cache is refreshed.
     */
    void startSession(final Context ctx, final boolean isNewSession, final boolean isUpdateConfig, int maxLocalNotificationLimit) {

        // get privacy information
        if (isNewSession || isUpdateConfig) {
            initPrivacy(ctx, maxLocalNotificationLimit);
        }

        // Pulling Venues (Use Gson to unmarshall hierarchy into RestVelridexVenue objects)
        L.d(TAG, "startSession: Getting Venues...");

        // Asynchronous: startSession returns before the venues arrive, and everything that needs
        // them runs in this callback.
        VelridexSdk.getVenues(ctx, new RestVenuesCallback() {
            @Override
            public void onSuccess(List<RestVelridexVenue> velridexVenues) {

                // Add to a local object
                mVelridexVenues = velridexVenues;
                // Geofences are replaced only for a new session or a config update, but the cache
                // is cleared and rebuilt on every successful fetch.
                if (ctx != null) {
                    // Update Geofences
                    if (isNewSession || isUpdateConfig)
                        setupGeofences(ctx, mVelridexVenues);

                    // Refresh Cache Data
                    addRefreshMainDataCache(ctx, mVelridexVenues);
                } else {
                    L.e(TAG, "context leaked");
                }

            }

            @Override
            public void onFailure(Call<List<RestVelridexVenue>> call, Throwable t) {
                // On failure mVelridexVenues, the cache and the registered geofences keep their
                // previous state.
                L.e(TAG, "Venues onFailure: " + t.getLocalizedMessage());
            }
        });

        // this must be done only once.
        if (isNewSession) {
            // Runs right after the venue request is queued, not after its result arrives.
            initFirebase(ctx);
            MailableLog.init(ctx, false);
        }


    }

    private void initFirebase(final Context ctx) {
        // The token is read from the "token_pref" preferences under the key "token". When none is
        // stored, nothing is sent.
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("token_pref", Context.MODE_PRIVATE);
        final String token = sharedPreferences.getString("token", "");

        if (token.isEmpty())
            return;

        // Called on the main thread, the send moves to a new thread so the network call does not
        // run on the UI thread. On any other thread it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Main Thread, Move to background
            new Thread() {
                @Override
                public void run() {
                    VelridexSdk.sendPushNotToken(token);
                }
            }.start();
        } else {
            // In a the background, continue
            VelridexSdk.sendPushNotToken(token);
        }

    }

    // get privacy and maximum number of notificaiton
    public void initPrivacy(final Context ctx, final int maxLocalNotificationLimit) {

        VelridexSdk.refreshConfig(new RestConfigCallback() {
            @Override
            public void onSuccess(RestVelridexConfig velridexConfig) {
                // compareTo gives a lexicographic difference, not a length difference. The stored
                // text is replaced when it is empty or differs from the server text. Equal texts
                // are left alone.
                int lenNew = VelridexSettings.getInstance(ctx).getPrivacyText().compareTo(velridexConfig.getPrivacyText());
                if (VelridexSettings.getInstance(ctx).getPrivacyText().isEmpty() || lenNew != 0) {
                    String strPrivacy = velridexConfig.getPrivacyText();
                    VelridexSettings.getInstance(ctx).setPrivacyText(strPrivacy);
                }

                // Worked cases: a server limit of 25 with a local limit of -1 stores 25, and with
                // a local limit of 5 it stores 5. A server limit of -1 or 10000 stores 10 whatever
                // the local limit is. A server limit of 0 is accepted.
                int serverLimit = velridexConfig.getNumberOfPayloads();
                if (serverLimit >= 0 && serverLimit < MAX_NOTIFICATION_LIMIT_MAX) {

                    if (maxLocalNotificationLimit > 0) {
                        VelridexSettings.getInstance(ctx).setNotificationLimit(maxLocalNotificationLimit);
                    } else {
                        VelridexSettings.getInstance(ctx).setNotificationLimit(serverLimit);
                    }

                } else {
                    VelridexSettings.getInstance(ctx).setNotificationLimit(MAX_NOTIFICATION_LIMIT_DEFAULT);
                }
            }

            @Override
            public void onFailure(Call<RestVelridexConfig> call, Throwable t) {
                // A failed request leaves the stored privacy text unchanged and resets the limit
                // to 10.
                VelridexSettings.getInstance(ctx).setNotificationLimit(MAX_NOTIFICATION_LIMIT_DEFAULT);
            }
        });

    }

    /**
     * Replaces any pending list with all ids saved in settings, then tries to remove them. If the
     * client is disconnected, the list waits for onConnected.
     */
    void endSession(Context ctx) {
        // Preparing Geofence Lists to Remove
        mRemoveGeofenceList = VelridexSettings.getInstance(ctx).getSavedIds(ctx);

        // Attempt to Remove Geofences
        L.d(TAG, "endSession: Removing Geofences with ids:" + mRemoveGeofenceList.toString());
        removeSavedGeofences();
    }

    // HELPER FUNCTION: Remove Geofences by Ids
    private void removeSavedGeofences() {
        // Does nothing when the list is empty or the client is disconnected. The list stays in
        // place so a later call can retry.
        if (mRemoveGeofenceList != null && !mRemoveGeofenceList.isEmpty() && mGoogleApiClient.isConnected()) {
            // Remove from LocationServices API
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, mRemoveGeofenceList).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        // Successfully Removed Geofences from Google LocationServices API
                        L.d(TAG, "removeSavedGeofences: Successfully removed Geofences...");

                        // Reset the temp Saved Geofences
                        mRemoveGeofenceList = null;
                    } else {
                        // Failed to remove Geofences, Retry on next event or call to endSession
                        L.e(TAG, "removeSavedGeofences: Remove Failed! status = " + status);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the whole cache from one venue list. The cache is cleared first, then each venue,
     * its events and their payloads and surveys are stored as JSON, with payload and survey ids
     * linked to their event. An empty list leaves the cache empty.
     */
    private void addRefreshMainDataCache(final Context context, final List<RestVelridexVenue> venues) {

        final VelridexSettings locSettings = VelridexSettings.getInstance(context);

        locSettings.clearMainDataCache(context);

        for (RestVelridexVenue venue : venues) {

            // Venue Cache Addition (We do not have cancellation logic for updates)
            String venJson = RestVelridexRetrofitController.GSON.toJson(venue);
            locSettings.cacheVenueJson(context, venue.getId(), venJson);

            for (RestVelridexVenue.Event event : venue.getEvents()) {
                // The event's venue id is set before serialization, so the cached event JSON names
                // its parent venue.
                event.setVenueId(venue.getId());

                String eveJson = RestVelridexRetrofitController.GSON.toJson(event);
                locSettings.cacheEventJson(context, venue.getId(), event.getId(), eveJson);

                // Payload Cache Addition (We do not have cancellation logic for updates)
                for (RestVelridexPayload payload : event.getPayloads()) {
                    String payJson = RestVelridexRetrofitController.GSON.toJson(payload);
                    L.d(TAG, "Adding to cache payload " + payJson);
                    // Keep all of the payloads in the Event up in Cache renewing them on each successful pull.
                    locSettings.cachePayloadJson(context, payload.getId(), payJson);
                    locSettings.addPayloadIdToEvent(context, event.getId(), payload.getId());
                }

                for (RestVelridexSurvey survey : event.getSurveys()) {
                    String surJson = RestVelridexRetrofitController.GSON.toJson(survey);
                    L.d(TAG, "Adding to cache survey " + surJson);
                    // Keep all of the surveys in the Event up in Cache renewing them on each successful pull.
                    locSettings.cacheSurveyJson(context, survey.getId(), surJson);
                    locSettings.addSurveyIdToEvent(context, event.getId(), survey.getId());
                }

            }
        }
    }

    // Initialize and Start Geofencing for each Venue found
    private void setupGeofences(Context ctx, List<RestVelridexVenue> venues) {

        // Google Play Services API has not finished making a connection to Google
        if (!mGoogleApiClient.isConnected()) {
            L.e(TAG, "Google API Client is not yet connected! Please try again later.");
            return;
        } else {
            L.e(TAG, "Google API Client connected!");
        }

        // Lists of Survey Locations without Pads
        mSurveyLocationMap = new SparseArray<>();
        // Lists of Payload Locations without Pads
        mPayloadLocationMap = new SparseArray<>();

        // Create one Geofence per Venue
        mGeofenceList = createGeofenceFromVenues(venues);

        // createGeofenceFromVenues returns null for a null or empty venue list, and that case
        // takes the else branch.
        if (mGeofenceList != null && mGeofenceList.size() > 0) {
            // Add the latest Geofences to the LocationServices API
            try {
                // The add result arrives later in mAddGeofenceResultCallback. The location service
                // started below does not wait for it.
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        // The GeofenceRequest object.
                        getGeofencingRequest(mGeofenceList),
                        // A pending intent that that is reused when calling removeGeofences(). This
                        // pending intent is used to generate an intent when a matched geofence
                        // transition is observed.
                        getGeofencePendingIntent(ctx)
                ).setResultCallback(mAddGeofenceResultCallback);

                L.d(TAG,
                        "setupGeofences: Adding '" + mGeofenceList.size() + "' Geofences to LocationServices API.");

            } catch (SecurityException e) {
                // This runs in the venues or connection callback, where no caller could catch an
                // exception, so a missing permission is logged. addGeofence instead shows a dialog.
                L.e(TAG, "setupGeofences: ACCESS_FINE_LOCATION Not Granted Yet!");
                return;
            }

            // Start Location Service to (Re)start Geofence Monitoring
            HelpersLocationHelper.startLocationService(ctx);

        } else {
            L.d(TAG, "setupGeofences: " + "No Geofences were added. Session Finished.");
        }
    }

    // Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
    // Also specifies how the geofence notifications are initially triggered.
    private GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an initial trigger on enter, a notification may come right away
        // if the device is already inside a geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        L.d(TAG, "setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER");
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * The first call fixes the intent for the life of the manager: the package of that context and
     * request code 0. Its action matches the IntentFilter in registerBroadcastReceiver, so
     * transitions reach mReceiver while it is registered.
     */
    private PendingIntent getGeofencePendingIntent(Context context) {
        Log.d(TAG, "getGeofencePendingIntent before");

        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {

            return mGeofencePendingIntent;
        }
        Intent intent = new Intent("tech.velridex.sdk.location.ACTION_RECEIVE_GEOFENCE");
        intent.setPackage(context.getPackageName());
        Log.d(TAG, "getGeofencePendingIntent after: " + intent);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences(). It is mutable, because Play services
        // fills in the transition.
        mGeofencePendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                );

        return mGeofencePendingIntent;
    }

    // Create one large geofence per venue
    private List<Geofence> createGeofenceFromVenues(List<RestVelridexVenue> venues) {

        // This local list shadows the field of the same name, so the method never changes
        // mGeofenceList itself.
        List<Geofence> mGeofenceList;

        if (venues == null || venues.size() == 0) {
            L.d(TAG, "createGeofenceFromVenues: " + "No Venues Found");
            return null;
        }

        // Create Venue Geofences
        mGeofenceList = new ArrayList<>();
        // Builds one geofence per venue in list order. Each geofence carries its venue id as its
        // request id.
        for (int ix = 0; ix < venues.size(); ix++) {
            final Geofence venGeofence = createVenueGeofence(venues.get(ix));
            mGeofenceList.add(venGeofence);
        }

        return mGeofenceList;
    }

    private Geofence createVenueGeofence(RestVelridexVenue venue) {
        // The geofence center is the center of the smallest circle that encloses all of the
        // venue's points.
        Miniball sec = getSmallestEnclosingCircle(venue.getLocations()); // Generate Geofence from Venue Locations
        double[] secCenter = sec.center();
        // The radius is in coordinate degrees and is scaled by 100000 to get the meters argument.
        // A radius of 0.005 becomes 500.
        float secRadius = (float) sec.radius() * 100000.0F;
        L.d(TAG, "createGeofenceFromVenues: Venue: " + venue.getName() + " : " + venue.getId() + " w/ Geofence " +
                "[" + secCenter[0] + ", " + secCenter[1] + "] radius: " + secRadius + "m.");

        // Builds a geofence that never expires and reports enter and exit. The request id is the
        // venue id as a string, the same form removeGeofenceById builds for removal.
        return new Geofence.Builder()
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setCircularRegion(
                        secCenter[0],
                        secCenter[1],
                        secRadius
                )
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(String.valueOf(venue.getId()))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(GEOFENCE_NOTIFICATION_RESPONSIVENESS_IN_MS_SHORT)
                .build();
    }

    double secLat;
    double secLng;

    public String getLocation() {
        return Double.toString(secLat) + " " + Double.toString(secLng);
    }

    private Miniball getSmallestEnclosingCircle(List<RestVelridexVenue.Location> locations) {
        // Builds a two-dimensional point set with one row per location: latitude in coordinate 0
        // and longitude in coordinate 1. center()[0] is therefore the latitude and center()[1] the
        // longitude, in the order createVenueGeofence passes them.
        final ArrayPointSet ps = new ArrayPointSet(2, locations.size());

        for (int ix = 0; ix < locations.size(); ix++) {
            RestVelridexVenue.Location locTmp = locations.get(ix);

            ps.set(ix, 0, locTmp.getLatitude());
            ps.set(ix, 1, locTmp.getLongitude());
        }

        return new Miniball(ps);
    }

    /**
     * Shared by every setupGeofences call. It reads the fields that setupGeofences assigned last,
     * so the count it logs is that of the most recent batch, whichever request finished.
     */
    private ResultCallback<Status> mAddGeofenceResultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            // Get the status code for the error and log it using a user-friendly message.
            if (status.isSuccess()) {
                for (int ix = 0; ix < mSurveyLocationMap.size(); ix++) {
                    int reqCode = mSurveyLocationMap.keyAt(ix);
                    if (reqCode > 0) {
                        String surveyId = mSurveyLocationMap.valueAt(ix);
                    }
                }

                for (int ix = 0; ix < mPayloadLocationMap.size(); ix++) {
                    int reqCode = mPayloadLocationMap.keyAt(ix);
                    if (reqCode > 0) {
                        String payloadId = mPayloadLocationMap.valueAt(ix);
                    }
                }
                L.d(TAG, "'" + mGeofenceList.size() + "' Geofences were successfully added to LocationServices API." +
                        " Session Finished.");
            } else {

                // A failed add is only logged. The geofences are tried again on the next
                // setupGeofences or onConnected call.
                L.e(TAG, "Failed: GeofencingApi.addGeofences() status:" + status.getStatusMessage());
            }
        }
    };



    /**
     * Static flag that only the constructor reads.
     */
    protected static void setManifestCheckingEnabled(boolean state) {
        mManifestCheckingEnabled = state;
    }


    /* Remove Payload From Event Locally (i.e. after delivery) */
    protected void removePayload(Context ctx, int payloadId) {
        // Clears three settings stores in turn: the payload's link to its event, its cached JSON,
        // and its saved location entry.
        VelridexSettings.getInstance(ctx).removeCachedPayloadJsonFromEvent(ctx, payloadId);

        // Remove from Cache if exists
        VelridexSettings.getInstance(ctx).removeCachedPayloadJson(ctx, payloadId);

        // Remove from Saved Geofences if exists
        VelridexSettings.getInstance(ctx).removePayloadIdWithLocation(ctx, payloadId);
    }

    /* Remove Survey From Event Locally */
    protected void removeSurvey(Context ctx, Integer surveyId) {
        // Same three-step removal as removePayload, applied to a survey id: the event link, the
        // cached JSON, then the saved location.
        VelridexSettings.getInstance(ctx).removeCachedSurveyJsonFromEvent(ctx, surveyId);

        // Remove from Cache if exists
        VelridexSettings.getInstance(ctx).removeCachedSurveyJson(ctx, surveyId);

        // Remove from Saved Geofences if exists
        VelridexSettings.getInstance(ctx).removeSurveyIdWithLocation(ctx, surveyId);
    }

    /**
     * Builds a one-id list from pushId. Like removeSavedGeofences it does nothing while the client
     * is disconnected, and a successful removal also sets mRemoveGeofenceList to null.
     */
    private void removeGeofenceById(final int pushId) {

        List<String> removeList = new ArrayList<>();
        removeList.add(String.valueOf(pushId));

        if (!removeList.isEmpty() && mGoogleApiClient.isConnected()) {
            // Remove from LocationServices API
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, removeList).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        // Successfully Removed Geofences from Google LocationServices API
                        L.d(TAG, "removeGeofenceById: Successfully removed Geofences w/ id " + pushId);

                        // Reset the temp Saved Geofences
                        mRemoveGeofenceList = null;
                    } else {
                        // Failed to remove Geofences, Retry on next event or call to endSession
                        L.e(TAG, "removeGeofenceById: Remove Failed! status = " + status);
                    }
                }
            });
        }
    }

    /* Add the Geofence of a Venue (cached version preferred) */
    protected void addGeofence(Context ctx, RestVelridexVenue eventVenue) {
        L.e(TAG, "addGeofence ---------- !!!!!!!!!!!!!!");
        // The venue id is both the geofence request id and the key under which the cached venue is
        // looked up.
        final int reqId = eventVenue.getId();
        List<Geofence> mGeofenceList;
        List<RestVelridexVenue> venues;

        mGeofenceList = new ArrayList<>();
        venues = new ArrayList<>();

        RestVelridexVenue cacheVenue = VelridexSettings.getInstance(ctx).getCachedVenue(ctx, reqId);
        // A cached venue is preferred, and eventVenue is used only when the cache has none.
        final RestVelridexVenue venue = (cacheVenue != null) ? cacheVenue : eventVenue;

        if (venue != null) {
            venues.add(venue);
            // The list holds a single venue, so at most one geofence is built.
            List<Geofence> venueGeofences = createGeofenceFromVenues(venues);

            // While the client is still connecting, the session that the push started adds them
            // through setupGeofences once it connects.
            if (venueGeofences != null && venueGeofences.size() > 0 && mGoogleApiClient.isConnected()) {
                mGeofenceList.addAll(venueGeofences);

                // Add the latest Geofences to the LocationServices API
                try {
                    LocationServices.GeofencingApi.addGeofences(
                            mGoogleApiClient,
                            // The GeofenceRequest object.
                            getGeofencingRequest(mGeofenceList),
                            // A pending intent that that is reused when calling removeGeofences(). This
                            // pending intent is used to generate an intent when a matched geofence
                            // transition is observed.
                            getGeofencePendingIntent(ctx)
                    ).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if (status.isSuccess()) {
                                // Successfully Added Geofences to Google LocationServices API
                                L.d(TAG, "addPayload: Successfully added Geofences w/ id " + reqId);
                            } else {
                                // Failed to add Geofences
                                L.e(TAG, "addPayload: Remove Failed! status = " + status);
                            }
                        }
                    });

                } catch (SecurityException e) {
                    e.printStackTrace();
                    L.e(TAG, "SecurityException: Location permission not granted");
                    // A missing permission here shows the location alert dialog with the given
                    // context, while setupGeofences only logs it.
                    HelpersLocationHelper.showLocationAlertDialog (ctx);
                }
            }
        }

    }

    /* Add Payload to Event Locally and save its Location */
    protected void addPayload(Context ctx, RestVelridexPayload payload, List<RestVelridexVenue.Location> locations) {
        // The link between the payload and its event is saved even when the client is
        // disconnected. Only the location save below depends on the connection.
        VelridexSettings.getInstance(ctx).addPayloadIdToEvent(ctx, payload.getEventId(), payload.getId());

        List<String> addList = new ArrayList<>();
        addList.add(String.valueOf(payload.getId()));

        // addList always holds exactly one id here, so only the connection state decides whether
        // the encoded locations are saved.
        if (addList != null && !addList.isEmpty() && mGoogleApiClient.isConnected()) {
            // Save the Payload with its encoded Locations
            VelridexSettings settings = VelridexSettings.getInstance(ctx);
            String embeddedLocStr = HelpersLocationHelper.encodeLocation(locations);
            settings.savePayloadIdWithLocation(ctx, payload.getId(), embeddedLocStr);

        }
    }

    /* Add Survey to Event Locally and save its Location */
    protected void addSurvey(Context ctx, RestVelridexSurvey survey, List<RestVelridexVenue.Location> locations) {
        // The link between the survey and its event is saved before, and independently of, the
        // connection check that guards the location save.
        VelridexSettings.getInstance(ctx).addSurveyIdToEvent(ctx, survey.getEventId(), survey.getId());

        List<String> addList = new ArrayList<>();
        addList.add(String.valueOf(survey.getId()));

        if (addList != null && !addList.isEmpty() && mGoogleApiClient.isConnected()) {
            // Save the Survey with its encoded Locations
            VelridexSettings settings = VelridexSettings.getInstance(ctx);
            String embeddedLocStr = HelpersLocationHelper.encodeLocation(locations);
            settings.saveSurveyIdWithLocation(ctx, survey.getId(), embeddedLocStr);
        }
    }

    /**
     * Unregistering first means repeated calls leave a single registration. The
     * IllegalArgumentException case is a receiver that is not registered with this context. The
     * receiver is registered as not exported, so it receives only this app's broadcasts.
     */
    public void registerBroadcastReceiver(Context context) {
        if (mReceiver != null) {
            try {
                context.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                L.e(TAG, "unregister registerBroadcastReceiver problem 0001" + mReceiver);
            }

        }

        IntentFilter filter = new IntentFilter("tech.velridex.sdk.location.ACTION_RECEIVE_GEOFENCE");
        ContextCompat.registerReceiver(context, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mReceiversIsRegistered = true;
        L.e(TAG, "registerBroadcastReceiver" + mReceiver);
    }

    /**
     * Only an Activity context creates the checker, and only once. Later calls keep the first
     * Activity.
     */
    public void addCheckLocationOnOff(final Context ctx) {
        if (checkLocationOnOff == null) {
            if(ctx instanceof Activity) {
                checkLocationOnOff = new CheckLocationOnOff((Activity) ctx);
            } else {
                L.e(TAG, "context instance is not activity");
            }
        }
    }
    /**
     * After this, the null-guarded wrappers below do nothing until addCheckLocationOnOff runs
     * again.
     */
    public void removeCheckLocationOnOff() {
        if (checkLocationOnOff != null) {
            checkLocationOnOff = null;
        }
    }

    /**
     * Forwards activity results so the checker can handle its own request codes. Without a checker
     * the result is ignored.
     */
    public void setOnActivityResult(int requestCode, int resultCode, Intent data) {
        if(checkLocationOnOff != null) {
            checkLocationOnOff.setOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Precondition: addCheckLocationOnOff must already have received an Activity, because this
     * calls the checker without a null check.
     */
    public boolean isLocationOn() {
        return checkLocationOnOff.isLocationOn();
    }

    public void locUpdate() {
        if(checkLocationOnOff != null) {
            checkLocationOnOff.Loc_Update();
        }
    }

    public void setLocationOnOffListener(CheckLocationOnOff.OnSuccesContinueListener listener) {
        if(checkLocationOnOff != null) {
            checkLocationOnOff.setLocationOnOffListener(listener);
        }
    }

    /**
     * Unregisters only a registration that registerBroadcastReceiver recorded, then clears the
     * flag, so a second call does nothing.
     */
    public void unRegisterBroadcastReceiver(Context context) {
        if (mReceiver != null && mReceiversIsRegistered) {
            context.unregisterReceiver(mReceiver);
            L.e(TAG, "unRegisterBroadcastReceiver" + mReceiver);
            mReceiversIsRegistered = false;
        }
    }

    public void setActivity(AppCompatActivity activity) {
        HelpersLocationHelper.setActivity(activity);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen. The other
     * open methods below use the same flag for the same reason.
     */
    public void openDataActivity(Context context) {
        Intent intent = new Intent(context, ViewsDataActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openLogsActivity(Context context) {
        Intent intent = new Intent(context, ViewsLogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The reporter is created once with the first context and reused. Each call hands it the whole
     * log text gathered by log().
     */
    public void sendLogsActivity(Context context) {
        if(mLogReporting==null) {
            mLogReporting = new ModelLogReporting(context);
        }

        mLogReporting.collectAndSendLogs(getLogs());
        Toast.makeText(context, "Preparing Crash Logs for Email", Toast.LENGTH_LONG).show();
    }

    protected static String getLogs(){
        return mLogMessage;
    }

    /**
     * Job id 123 ties this method to cancelJob. The period of 15 * 60 * 1000 = 900000 ms is
     * fifteen minutes, the job runs on any network, and setPersisted keeps it scheduled across
     * device reboots.
     */
    public void scheduleJob(Activity context, JobScheduler jobScheduler) {

        ComponentName componentName = new ComponentName(context, MonitoringJobService.class);
        JobInfo info = new JobInfo.Builder(123, componentName)
                .setRequiresCharging(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60 * 1000)
                .build();

        int resultCode = jobScheduler.schedule(info);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            L.d(TAG, "Job scheduled");
        } else {
            L.d(TAG, "Job scheduling failed");
        }
    }

    /**
     * Cancels by the same id 123 that scheduleJob uses.
     */
    public void cancelJob(JobScheduler jobScheduler) {
        jobScheduler.cancel(123);
        L.d(TAG, "Job cancelled");
    }

    public void openMapActivity(Context context) {
        Intent intent = new Intent(context, ViewsMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Receives local broadcasts with the action "event-location-updated" and shows their
     * "locationupdatemessage" extra as a short toast.
     */
    private BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String result = bundle.getString("locationupdatemessage");
            Log.d("locationUpdateReceiver", "Got message: " + result);
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * LocalBroadcastManager is per application, so removeMonitorLocationReceiver can unregister
     * with any context from the same app.
     */
    public void addMonitorLocationReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(locationUpdateReceiver,
                new IntentFilter("event-location-updated"));
    }

    public void removeMonitorLocationReceiver(Context context) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(locationUpdateReceiver);
    }

    public void openPayloadActivity(Context context) {
        Intent intent = new Intent(context, ViewsPayloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openPrivacyActivity(Context context) {
        Intent intent = new Intent(context, ViewsPrivacyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceName){
        return HelpersLocationHelper.isServiceRunning (context, serviceName);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    public void requestLocationUpdates(Context context) {
        // Precondition: createLocationRequest must already have built mLocationRequest. A
        // SecurityException from a missing permission is printed, and updates do not start.
        try {
            Log.i(TAG, "Starting location updates");
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, getPendingIntent(context));

        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void removeLocationUpdates(Context context) {
        Log.i(TAG, "Removing location updates");
        // Removal matches by the PendingIntent, and getPendingIntent rebuilds one equal to the
        // intent used for the request.
        mFusedLocationClient.removeLocationUpdates(getPendingIntent(context));
    }

    /**
     * Builds a new request on each call. It takes effect on the next requestLocationUpdates call.
     */
    public void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setMaxWaitTime(MAX_WAIT_TIME);

    }

    private PendingIntent getPendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, LocationUpdatesBroadcastReceiver.class);
        intent.setAction("com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES");
        // The same component, action and request code 0 yield the same PendingIntent. That is how
        // removeLocationUpdates matches the one passed to requestLocationUpdates.
        // Mutable, because the location client fills in the fixes.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }


    /**
     * Handle push notification hence (generate and send data to the listener)
     *
     * @param context   application context
     * @param pushVelridex notification payload
     */
    public void handleFireBaseMessage(final Context context, final String pushVelridex) {
        L.d("VelridexSdkManager" + " : ".concat("dev"), "onMessage() Push received  " + pushVelridex);
        // A null context or a null message returns before any parsing.
        if (context == null || pushVelridex == null) {
            L.d(TAG, "Invalid push parameters");
            return;
        }

        PushVelridex pushMsg;

        try {
            // Malformed JSON is logged and dropped without starting a session.
            pushMsg = RestVelridexRetrofitController.GSON.fromJson(pushVelridex, PushVelridex.class);
        } catch (JsonSyntaxException e) {
            L.d(TAG, "Unexpected push message format");
            return;
        }

        final String pushAction = pushMsg.getAction();
        // WAKE_UP does nothing beyond being parsed.
        if (pushAction.equals("WAKE_UP"))
            return;

        // Every action other than WAKE_UP and CONFIG_UPDATED starts a full new session first. Each
        // such push therefore refreshes config, venues, geofences and the push token before the
        // action below runs.
        if (!pushAction.equals("CONFIG_UPDATED")) {
            startSession(context, true, false, -1);
        }

        Integer parseValue = 0;
        // The id is the first element of the data list, or 0 when the list is empty. Data of [42,
        // 7] gives 42. The same id is then looked up as an event, a survey and a payload.
        if (!pushMsg.getData().isEmpty()) {
            parseValue = pushMsg.getData().get(0);
        }

        final int pushId = parseValue;

        final VelridexSettings baseSettings = VelridexSettings.getInstance(context);
        // Fetched through getInstance, so it is the singleton, which is this object whenever the
        // manager came from getInstance.
        final VelridexSdkManager baseInstance = VelridexSdkManager.getInstance(context);

        final RestVelridexVenue.Event event = VelridexSdk.refreshEventById(pushId);
        // The actions below need an event found for this id. When none is found the message ends
        // here, after CONFIG_UPDATED and the payload and survey deletions, which need none.
        if (event == null) {
            L.d(TAG, "No event found where id = " + pushId);
            if (pushAction.equals("CONFIG_UPDATED")) startSession(context, false, true, -1);
            if (pushAction.equals("PAYLOAD_DELETED")) baseInstance.removePayload(context, pushId);
            if (pushAction.equals("SURVEY_DELETED")) baseInstance.removeSurvey(context, pushId);
            return;
        }
        final int ceId = event.getId();

        // use cache version if present
        final RestVelridexVenue.Event cacheEvent = baseSettings.getCachedEvent(context, ceId);

        // A cached event is preferred over the freshly fetched one, so cached payload and survey
        // lists drive the actions below.
        final RestVelridexVenue.Event recentEvent = (cacheEvent != null) ? cacheEvent : event;

        final RestVelridexSurvey survey = VelridexSdk.refreshSurveyById(pushId);
        final RestVelridexPayload payload = VelridexSdk.refreshPayloadById(pushId);
        final RestVelridexVenue cacheVenue = baseSettings.getCachedVenue(context, recentEvent.getVenueId());

        final RestVelridexVenue eveVenue = recentEvent.getVenue();

        // The venue cached under the event's venue id is preferred. Otherwise the venue embedded
        // in the event is used, and cvId comes from whichever venue was chosen.
        final RestVelridexVenue cachedOrUpdatedVenue = (cacheVenue == null) ? eveVenue : cacheVenue;

        final int cvId = cachedOrUpdatedVenue.getId();

        L.d(TAG, "onMessage() Action " + pushAction);
        switch (pushAction) {
            // Add to velridex pendings
            case "CAMPAIGN_STARTED": {
                // Adds the venue's location polygon to monitoring. The final argument 2 is passed
                // through unchanged, as in the other monitoring calls.
                HelpersLocationHelper.addPolygonToMonitoring(context, cvId, cachedOrUpdatedVenue.getLocations(), 2);
            }
            break;
            case "CAMPAIGN_CREATED": {
                if (event == null) {
                    L.d(TAG, "No event found where id = " + pushId);
                    return;
                }

                // Stores the venue with conflict handling, then the event under that venue's id,
                // then links each payload and survey with its locations, and finally adds the
                // venue geofence.
                baseSettings.cacheVenueJsonWithConflict(context, cachedOrUpdatedVenue);

                recentEvent.setVenueId(cvId);

                String eveJson = RestVelridexRetrofitController.GSON.toJson(recentEvent);
                baseSettings.cacheEventJson(context, cvId, ceId, eveJson);

                // Payload Cache Addition (We do not have cancellation logic for updates)
                for (RestVelridexPayload ePayload : recentEvent.getPayloads()) {
                    baseInstance.addPayload(context, ePayload, cachedOrUpdatedVenue.getLocations());
                }

                for (RestVelridexSurvey eSurvey : recentEvent.getSurveys()) {
                    baseInstance.addSurvey(context, eSurvey, cachedOrUpdatedVenue.getLocations());
                }

                addGeofence(context, cachedOrUpdatedVenue);

                L.d(TAG, "event found where id = " + pushId);
            }
            break;

            // Handled like CAMPAIGN_CREATED, except that the cached venue JSON is left unchanged.
            case "CAMPAIGN_EDITED": {
                if (event == null) {
                    L.d(TAG, "No event found where id = " + pushId);
                    return;
                }

                recentEvent.setVenueId(cvId);
                String eveJson = RestVelridexRetrofitController.GSON.toJson(recentEvent);
                baseSettings.cacheEventJson(context, cvId, ceId, eveJson);

                // Payload Cache Addition (We do not have cancellation logic for updates)
                for (RestVelridexPayload ePayload : recentEvent.getPayloads()) {
                    baseInstance.addPayload(context, ePayload, cachedOrUpdatedVenue.getLocations());
                }

                // Survey Cache Addition (We do not have cancellation logic for updates)
                for (RestVelridexSurvey eSurvey : recentEvent.getSurveys()) {
                    baseInstance.addSurvey(context, eSurvey, cachedOrUpdatedVenue.getLocations());
                }

                addGeofence(context, cachedOrUpdatedVenue);

                L.d(TAG, "event found where id = " + pushId);
            }
            break;

            case "CAMPAIGN_DELETED": {
                if (event == null) {
                    L.d(TAG, "No event found where id = " + pushId);
                    return;
                }

                // Detaches the event from its venue, removes every payload and survey it lists,
                // and then drops the event's own cached JSON.
                baseSettings.removeCachedEventJsonFromVenue(context, ceId);

                for (RestVelridexPayload ePayload : recentEvent.getPayloads()) {
                    baseInstance.removePayload(context, ePayload.getId());
                }
                for (RestVelridexSurvey eSurvey : recentEvent.getSurveys()) {
                    baseInstance.removeSurvey(context, eSurvey.getId());
                }

                // Remove Cached Event by Id
                baseSettings.removeCachedEventJson(context, recentEvent.getId());
            }
            break;
            // Add to velridex pendings
            case "PAYLOAD_STARTED": {
                L.d(TAG, "PushActions.PAYLOAD_STARTED:");
                if (payload != null) {
                    // Only payloads with CUSTOM or ON_ENTER activation start polygon monitoring. A
                    // missing payload, or any other activation, does nothing.
                    if (payload.getActivation() == RestVelridexVenue.Activation.CUSTOM || payload.getActivation() == RestVelridexVenue.Activation.ON_ENTER) {
                        HelpersLocationHelper.addPolygonToMonitoring(context, cvId, cachedOrUpdatedVenue.getLocations(), 2);
                    }
                }
            }
            break;
            // Add to velridex pendings
            case "SURVEY_STARTED": {
                L.d(TAG, "PushActions.SURVEY_STARTED:");
                if (survey != null) {
                    if (survey.getActivation() == RestVelridexVenue.Activation.CUSTOM || survey.getActivation() == RestVelridexVenue.Activation.ON_ENTER) {
                        HelpersLocationHelper.addPolygonToMonitoring(context, cvId, cachedOrUpdatedVenue.getLocations(), 2);
                    }
                }
            }
            break;
            case "CONFIG_UPDATED": {
                // Reached only when an event exists for the id. With no event, the null-event
                // branch above makes the same call. A config update does not count as a new
                // session, so the push token is not sent again.
                startSession(context, false, true, -1);
            }
            break;
            case "PAYLOAD_DELETED": {
                // Reached only when an event exists for the id. The null-event branch above
                // handles the same deletion when there is none.
                baseInstance.removePayload(context, pushId);
            }
            break;
            case "PAYLOAD_CREATED": {
                // Both the payload and its event must exist. Otherwise the case ends without
                // caching anything.
                if (payload == null || event == null) {
                    break;
                }

                baseInstance.addPayload(context, payload, cachedOrUpdatedVenue.getLocations());
                //  event
                if (event != null) {
                    recentEvent.setVenueId(cvId);

                    String eveJson = RestVelridexRetrofitController.GSON.toJson(recentEvent);
                    baseSettings.cacheEventJson(context, cvId, ceId, eveJson);
                }
                // Start monitoring if the payload is in progress
                if (payload.getStartTime().before(new Date())
                        && payload.getEndTime().after(new Date())) {
                    // Monitoring starts only when now lies strictly between the start and end
                    // times. A payload that started an hour ago and ends an hour from now
                    // qualifies, and so does only a CUSTOM or ON_ENTER activation.
                    if (payload.getActivation() == RestVelridexVenue.Activation.CUSTOM || payload.getActivation() == RestVelridexVenue.Activation.ON_ENTER) {
                        HelpersLocationHelper.addPolygonToMonitoring(context, cvId, cachedOrUpdatedVenue.getLocations(), 2);
                    }
                }

                L.d(TAG, "payload push action = PAYLOAD_CREATED ");
            }
            break;
            case "PAYLOAD_EDITED": {
                // Without a payload nothing is saved. With one, its locations are saved before the
                // event JSON is re-cached.
                if (payload == null) {
                    L.d(TAG, "No payload found where id = " + pushId);

                    return;
                }

                baseInstance.addPayload(context, payload, cachedOrUpdatedVenue.getLocations());

                if (event == null) {
                    L.d(TAG, "No event found where id = " + pushId);
                    return;
                }
                recentEvent.setVenueId(cvId);

                String eveJson = RestVelridexRetrofitController.GSON.toJson(recentEvent);
                baseSettings.cacheEventJson(context, cvId, ceId, eveJson);
            }
            break;
            case "SURVEY_CREATED": {
                if (survey == null) {
                    break;
                }

                baseInstance.addSurvey(context, survey, cachedOrUpdatedVenue.getLocations());

                if (event != null) {
                    // Here the venue id comes from the event's own venue, not from cvId, which may
                    // come from the cached venue.
                    recentEvent.setVenueId(recentEvent.getVenue().getId());
                    String eveJson = RestVelridexRetrofitController.GSON.toJson(recentEvent);
                    baseSettings.cacheEventJson(context, recentEvent.getVenueId(), recentEvent.getId(), eveJson);
                }

                // Start monitoring if the survey is in progress
                if (survey.getStartTime().before(new Date()) && survey.getEndTime().after(new Date())) {
                    if (survey.getActivation() == RestVelridexVenue.Activation.CUSTOM || survey.getActivation() == RestVelridexVenue.Activation.ON_ENTER) {
                        HelpersLocationHelper.addPolygonToMonitoring(context, cvId, cachedOrUpdatedVenue.getLocations(), 2);
                    }
                }
            }
            break;
            case "SURVEY_EDITED": {
                if (survey == null) {
                    L.d(TAG, "No survey found where id = " + pushId);
                    return;
                }

                baseInstance.addSurvey(context, survey, cachedOrUpdatedVenue.getLocations());

                if (event == null) {
                    L.d(TAG, "No survey found where id = " + pushId);
                    return;
                }

                recentEvent.setVenueId(cvId);
                String eveJson = RestVelridexRetrofitController.GSON.toJson(recentEvent);
                baseSettings.cacheEventJson(context, cvId, ceId, eveJson);
            }
            break;
            case "SURVEY_DELETED": {
                // Remove from Velridex Pendings
                baseInstance.removeSurvey(context, pushId);
            }
            break;
            default: {
                // An unknown action is only logged, after the session that started above for it.
                L.e(TAG, "onMessage() unknown type of push notifications " + pushAction);
            }
        }
    }
    /**
     * Returns a fixed string reported as the SDK version.
     */
    public String getVersion() {
        return "1.3.4";
    }
}

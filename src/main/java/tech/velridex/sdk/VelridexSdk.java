/*
 * Static entry point of the SDK: it keeps the Retrofit controller, an initialized flag, the last
 * API URL and key, and the log listeners in static fields, and wraps each backend call. Public
 * initialize first starts the location service. If no credentials are saved yet, it checks GPS and
 * location permission when checkGps is set, and then the private initialize builds the controller
 * and startSession saves the credentials. If credentials are already saved, it only rebuilds the
 * controller. Permission answers must be passed to requestPermissionResult, which runs initialize
 * again, and the API wrappers get the client through getApi, which checks initialization first.
 */
package tech.velridex.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public final class VelridexSdk {
	
	public static SparseArray<VelridexPolygon> polygonMonitoringList = new SparseArray<>();
	/**
	 * Null until createRetrofitController runs; every API wrapper reads it through getApi.
	 */
	public static RestVelridexRetrofitController mVelridexRetrofitController;
	private static String TAG = VelridexSdk.class.getSimpleName();
    /**
     * Set by the private initialize, and by createRetrofitController when credentials are saved;
     * cleared only by endSession. registerPushToken reads it through isInitialized to choose
     * between sending a token and storing it.
     */
    private static boolean mIsInitialized = false;
    /**
     * Written only by hasApiKey, and only with non-empty values. requestPermissionResult and the
     * permission checks read these back because they run later, from callbacks that receive no
     * credentials.
     */
    private static String apiUrl;
    private static String apiKey;
    /**
     * Shared by both permission requests and matched in requestPermissionResult, which the host
     * Activity must call from its own permission callback.
     */
    private static int  PERMISSION_REQUEST_CODE_LOCATION = 2222;

    private final static String SHARED_PREFS = "Store-X-Velridex-ID";
    private final static String X_VELRIDEX_ID = "X-Velridex-ID";
    /**
     * Plain ArrayList: duplicates are kept, access is not synchronized, and getLogListeners hands
     * out this same list.
     */
    private static List<LoggingVelridexLogListener> sLogListeners = new ArrayList<>();

	/**
	 * registerPushToken stores a token here when it runs before initialization.
	 */
	static final String TOKEN_PREF_NAME = "token_pref";
	static final String TOKEN_KEY = "token";

    private VelridexSdk() {}

	/**
	 * Builds nothing: it returns true only when VelridexSettings reports saved credentials and
	 * both the stored URL and the stored key are non-empty. With nothing saved it returns false
	 * without logging.
	 */
	public static boolean initialize(Context context) {
		return initialize(context, false);
	}
    protected static boolean initialize(Context context, boolean skipSession) {
    	VelridexSettings velridexSettings = VelridexSettings.getInstance(context);

    	
    	if (velridexSettings.isApiCredentialsSaved(context)) {
    		String apiUrl = velridexSettings.getApiUrl(context);
        	String apiKey = velridexSettings.getApiKey(context);

        	if(apiUrl != null && apiUrl.isEmpty() == false){
        		if(apiKey != null && apiKey.isEmpty() == false){
        			L.e(TAG, "VelridexSdk initialize success");
        			return true;
        		}else {
        			L.e(TAG, "VelridexSdk initialize failed: incorrect apiUrl or apiKey");
        		}
        	}else {
        		L.e(TAG, "VelridexSdk initialize failed: incorrect apiUrl or apiKey");
        	}
    	}

    	return false;
    }

    /**
     * Only the location request code is handled. If access is granted and credentials are already
     * saved, nothing more happens. Otherwise the public initialize runs again with the stored
     * apiUrl and apiKey and checkGps set to true; this time the permission check finds the grant
     * and reaches the private initialize. An empty grantResults, as when the request is
     * interrupted, leaves access false.
     */
    public static void requestPermissionResult(Context context, int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_LOCATION) {
            boolean accessLocation = false;
            if(grantResults.length > 0)accessLocation = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // On API 29 the request array holds fine location at index 0 and background location
            // at index 1, so both must be granted. From API 30 each is asked for on its own, and
            // the flow below asks for background location once fine location is granted.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && grantResults.length > 1)accessLocation = accessLocation && (grantResults[1] == PackageManager.PERMISSION_GRANTED);
            if(grantResults.length > 0 && accessLocation){
                boolean init = initialize(context);
                if(!init){
                    //VelridexSdk initialize
                    initialize(context, apiUrl, apiKey, true);
                }
            }

        }
    }

    /**
     * Returns null when the package cannot be found; connect checks for that before reading
     * metaData.
     */
    private static ApplicationInfo getApplicationInfo(Context context){
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ai;
    }

    /**
     * Any running location service is always stopped and a new one started, so a second call
     * restarts it. The rest branches on initialize(Context): without saved credentials it goes
     * through the GPS and permission checks before the session starts; with saved credentials it
     * only rebuilds the controller.
     */
    public static void initialize(Context context, String apiUrl, String apiKey, boolean checkGps){
        L.d(TAG, "---------- initialize --- isServiceRunning:    " +
                HelpersLocationHelper.isServiceRunning(context, ProximityLocationService.class));

        if(HelpersLocationHelper.isServiceRunning(context, ProximityLocationService.class)){
            HelpersLocationHelper.stopLocationService(context);
        }
        HelpersLocationHelper.startLocationService(context);

        // True when the app is built as debuggable; the value is passed on to the Retrofit
        // controller.
        boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        final VelridexSdkManager sdkManager = VelridexSdkManager.getInstance(context.getApplicationContext());
        boolean init = initialize(context.getApplicationContext());
        if(!init){
            // Only the key decides the result: an empty apiUrl still passes here and is left to
            // the checks in the private initialize. With no key nothing more is done, although the
            // service has already been started.
            boolean keys = hasApiKey(apiKey, apiUrl);
            if(keys){
                sdkManager.requestLocationUpdates(context);
                if(checkGps) {
                    if(context instanceof Activity) {
                        if (sdkManager != null) {
                            sdkManager.addCheckLocationOnOff(context);
                            // With location off, the prompt is shown and connect is deferred to
                            // the listener, which runs only once the user enables location. With
                            // location on, connect runs at once.
                            if (!sdkManager.isLocationOn()) {
                                sdkManager.locUpdate();
                                sdkManager.setLocationOnOffListener(new CheckLocationOnOff.OnSuccesContinueListener() {
                                    @Override
                                    public void onCallBackSucces() {
                                        connect(context, checkGps);
                                    }
                                });
                            } else {
                                connect(context, checkGps);
                            }
                        } else {
                            L.e(TAG, "VelridexSdkManager instance is null");
                        }
                    } else {
                        L.e(TAG, "context instance is not activity");
                    }
                }else{
                    // Without the GPS check there is no permission request either, and the session
                    // starts directly.
                    initialize(context, apiUrl, apiKey, isDebuggable, false);
                }
                VelridexSdkManager.getInstance(context).createLocationRequest();
            }
        }else{
            boolean keys = hasApiKey(apiKey, apiUrl);
            if(keys){
                // Saved path: the controller is rebuilt from the given credentials, no session is
                // started and no permission is checked.
                createRetrofitController(context, apiUrl, apiKey, isDebuggable);
                if(checkGps) {
                    if(context instanceof Activity) {
                        if (sdkManager != null) {
                            sdkManager.addCheckLocationOnOff(context);
                            if (sdkManager.isLocationOn()) {
                            } else {
                                sdkManager.locUpdate();
                                // The listener does nothing here, so enabling location after the
                                // prompt triggers no further step.
                                sdkManager.setLocationOnOffListener(new CheckLocationOnOff.OnSuccesContinueListener() {
                                    @Override
                                    public void onCallBackSucces() {
                                    }
                                });
                            }
                        } else {
                            L.e(TAG, "VelridexSdkManager instance is null");
                        }
                    } else {
                        L.e(TAG, "context instance is not activity");
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as the unsaved branch of initialize, but it neither restarts the
     * location service nor checks for saved credentials. With a key it always goes through the GPS
     * and permission path again, or straight to the session when checkGps is false.
     */
    public static void reInitialize(Context context, String apiUrl, String apiKey, boolean checkGps){
        boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        final VelridexSdkManager sdkManager = VelridexSdkManager.getInstance(context.getApplicationContext());
        boolean keys = hasApiKey(apiKey, apiUrl);
        if(keys){
            sdkManager.requestLocationUpdates(context);
            if(checkGps) {
                if(context instanceof Activity) {
                    if (sdkManager != null) {
                        sdkManager.addCheckLocationOnOff(context);
                        if (!sdkManager.isLocationOn()) {
                            sdkManager.locUpdate();
                            sdkManager.setLocationOnOffListener(new CheckLocationOnOff.OnSuccesContinueListener() {
                                @Override
                                public void onCallBackSucces() {
                                    connect(context, checkGps);
                                }
                            });
                        } else {
                            connect(context, checkGps);
                        }
                    } else {
                        L.e(TAG, "VelridexSdkManager instance is null");
                    }
                } else {
                    L.e(TAG, "context instance is not activity");
                }
            }else{
                initialize(context, apiUrl, apiKey, isDebuggable, false);
            }
            VelridexSdkManager.getInstance(context).createLocationRequest();
        }
    }

    /**
     * Arguments come key first, then URL, the reverse of the public methods. Empty or null values
     * never overwrite earlier ones. Example: key k with an empty URL keeps the old apiUrl and
     * returns true; a null key with URL u stores the URL and returns false.
     */
    private static boolean hasApiKey(String apiKey, String apiUrl){
        boolean ret = false;

        if(apiUrl != null && apiUrl.isEmpty() == false){
            VelridexSdk.apiUrl = apiUrl;
        }

        if(apiKey != null && apiKey.isEmpty() == false){
            VelridexSdk.apiKey = apiKey;
            ret = true;
        }

        return ret;
    }

    /**
     * getInt returns 0 when the meta-data key is absent, so message stays null and the permission
     * checks fall back to the default explanation string.
     */
    private static void connect(Context context, boolean checkGps) {
        boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        ApplicationInfo ai = getApplicationInfo(context);
        String message = null;
        if(ai != null && ai.metaData != null) {
            Bundle bundle = ai.metaData;
            int messageRes = bundle.getInt("location_permission_dialog_message");
            if(messageRes != 0)message = context.getString(messageRes);
        }

        // API 29 and above also ask for background location, so they take checkPermissionExtra.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            checkPermissionExtra(context, message, isDebuggable);
        }else{
            checkPermission(context, message, isDebuggable);
        }
    }

    /**
     * Used below API 29. The context is cast to Activity, which callers check before calling
     * connect. If the grant is already held, the session starts; otherwise the answer arrives
     * later in requestPermissionResult. If the rationale dialog is dismissed without OK, no
     * request is made.
     */
    private static void checkPermission(Context context, String message,  boolean isDebuggable) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if(message == null) message = context.getString(R.string.default_location_permission_explanation);
                builder.setMessage(message)
                        .setPositiveButton(context.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(((Activity) context),
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                PERMISSION_REQUEST_CODE_LOCATION);

                                    }
                                });
                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(((Activity) context),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_CODE_LOCATION);
            }
        }else{
            //VelridexSdk initialize
            initialize(context, apiUrl, apiKey, isDebuggable, false);
        }
    }

    /**
     * On API 29 asks for fine and background location together. The permission order here fixes
     * the grantResults indices read in requestPermissionResult. From API 30 the system ignores
     * such a combined request, so fine location is asked for first and background location after.
     */
    private static void checkPermissionExtra(Context context, String msg,  boolean isDebuggable) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
        // permissions are held. Example: fine granted and background denied gives -1, so a request
        // is made.
        int access = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                + ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if ( access != PackageManager.PERMISSION_GRANTED) {
            // Example on API 30 and above: with fine granted and background denied, only
            // background is asked for; with fine denied, only fine is asked for.
            final String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                    : new String[]{ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                ActivityCompat.requestPermissions(((Activity) context), permissions,
                        PERMISSION_REQUEST_CODE_LOCATION);
            } else {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if(msg == null) msg = context.getString(R.string.default_location_permission_explanation);
                builder.setMessage(msg)
                        .setPositiveButton(context.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(((Activity) context),
                                                permissions, PERMISSION_REQUEST_CODE_LOCATION);

                                    }
                                });
                builder.show();
            }
        }else{
            //VelridexSdk initialize
            initialize(context, apiUrl, apiKey, isDebuggable, false);
        }
    }

    
    /**
     * Order matters: the credentials are validated, the controller is built and the flag is set
     * before startSession. startSession saves the credentials, so later initialize(Context) calls
     * return true. With skipSession true nothing is saved, and every shown caller passes false.
     */
    @SuppressWarnings("ConstantConditions")
    private static void initialize(Context context, String apiUrl, String apiKey, boolean isDebuggable, boolean skipSession) {
        HelpersValidate.isNotNullOrEmpty(apiUrl, "apiUrl");
        HelpersValidate.isNotNullOrEmpty(apiKey, "apiKey");

        createRetrofitController(context, apiUrl, apiKey, isDebuggable);

        mIsInitialized = true;

        if (skipSession == false) {
        	startSession(context, apiUrl, apiKey);
        }
    }

    /**
     * commit writes synchronously, so the id is stored by the time this returns; clearXVelridexId
     * does the same for removal.
     */
    public static void saveXVelridexId(Context context, String id){
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(X_VELRIDEX_ID, id);
        prefsEditor.commit();
    }

    public static String loadXVelridexId(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no id is stored.
        return sharedPrefs.getString(X_VELRIDEX_ID, "");
    }

    public static void clearXVelridexId(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.remove(X_VELRIDEX_ID);
        prefsEditor.commit();
    }

    /**
     * Replaces the controller on every call. The flag is set here only when credentials are
     * already saved, which is how the saved branch of the public initialize marks the SDK as
     * initialized. ad may be null.
     */
    private static void createRetrofitController(Context context, String apiUrl, String apiKey, boolean isDebuggable) {
        if (initialize(context.getApplicationContext())) {
        	mIsInitialized = true;
        }

        AppDetails ad = getAppNameVersion(context);
        mVelridexRetrofitController = new RestVelridexRetrofitController(apiUrl, apiKey, isDebuggable, context, ad);
    }

    /**
     * Returns the label and versionName of the host app, or null when the package lookup fails;
     * that null is passed on to the controller.
     */
    private static AppDetails getAppNameVersion(Context context){
       try {
           ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
           PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
           String version = pInfo.versionName;
           String appid = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
           L.d("Application name", appid);
          return new AppDetails(appid,version);
       } catch (PackageManager.NameNotFoundException e) {
           e.printStackTrace();
           return null;
       }

    }

    
    static boolean isInitialized() {
        return mIsInitialized;
    }
    
    /**
     * Saves the api credentials and starts the session.
     */
    private static void startSession(Context context, String velridexApiUrl, String velridexApiKey) {
    	// Credentials are saved before the session starts. From then on initialize(Context)
    	// returns true and the public initialize takes its saved branch.
    	VelridexSettings.getInstance(context).saveApiCredentials(context, velridexApiUrl, velridexApiKey);
    	VelridexSdkManager.getInstance(context).startSession(context);
    	VelridexSdkManager.getBroadcastReceiver();
    }

    /**
     * Adds the venue of a fixed campaign message to polygon monitoring.
     */
    public static void startMonitoringService(Context context) {
        PushVelridex pushVelridex = null;
        try {
            pushVelridex = RestVelridexRetrofitController.GSON.fromJson("{\"action\":\"CAMPAIGN_EDITED\",\"data\":[24],\"notId\":-1725135774}", PushVelridex.class);
        } catch (JsonSyntaxException e) {
            L.d(TAG, "Unexpected push message format");

            return;
        }

        Integer eventId = 0;

        if (pushVelridex.getData().isEmpty() == false) {
            eventId = pushVelridex.getData().get(0);
        }

        VelridexSettings settings = VelridexSettings.getInstance(context);
        int venueIdClient = settings.getVenueIdByEventId(context, eventId);
        RestVelridexVenue venue = settings.getCachedVenue(context, venueIdClient);
        HelpersLocationHelper.addPolygonToMonitoring(context, venueIdClient, venue.getLocations(), 2);
    }

    public static void removeCheckLocationOnOff(Context context) {
        final VelridexSdkManager sdkManager = VelridexSdkManager.getInstance(context);
        sdkManager.removeCheckLocationOnOff();
    }

    /**
     * 	Ends the session and clears the saved settings.
     */
    @Deprecated
    public static void endSession(Context context) {
        HelpersValidate.sdkInitialized();

        VelridexSdkManager.getInstance(context).endSession(context);
        VelridexSettings.getInstance(context).clear(context);

        mIsInitialized = false;
    }

    /**
     * Checks initialization before mVelridexRetrofitController is dereferenced; every API wrapper
     * below goes through this.
     */
    private static RestVelridexApiController getApi() {
        HelpersValidate.sdkInitialized();
        return mVelridexRetrofitController.getApi();
    }

    /**
     * Same as getApi, but passes the context to the initialization check.
     */
    private static RestVelridexApiController getApi(Context context) {
        HelpersValidate.sdkInitialized(context);
        return mVelridexRetrofitController.getApi();
    }
    
    static void addLogListener(LoggingVelridexLogListener listener) {
        sLogListeners.add(listener);
    }
    
    /**
     * Returns false when the list is empty or the listener is not in it; only the first equal
     * entry is removed.
     */
    static boolean removeLogListener(LoggingVelridexLogListener listener) {
        if (sLogListeners.isEmpty() == false) return sLogListeners.remove(listener);
        
        return false;
    }
    
    static List<LoggingVelridexLogListener> getLogListeners() {
        return sLogListeners;
    }

    // Start /Configuration section
    
    static void getConfig(RestConfigCallback callback) {
        // enqueue runs asynchronously, and Retrofit on Android delivers the callback on the main
        // thread by default. The other callback wrappers below work the same way.
        getApi().getConfig().enqueue(callback);
    }
    
    protected static void refreshConfig(RestConfigCallback callback){
        getApi().refreshConfig().enqueue(callback);
    }
    // End /Configuration section

    // Start /Venues section
    static void getVenues(Context context, RestVenuesCallback callback) {
        getApi(context).getVenues().enqueue(callback);
    }
    
    protected static void refreshVenues(RestVenuesCallback callback) {
        getApi().refreshVenues().enqueue(callback);
    }
    
    static void getSurveyById(int surveyId, RestSurveyCallback callback) {
        getApi().getSurveyById(surveyId).enqueue(callback);
    }
    
    protected static void refreshVenueById(int surveyId, RestSurveyCallback callback) {
        getApi().refreshSurveyById(surveyId).enqueue(callback);
    }

    static void postResultSurvey(RestVelridexResult result, RestResultCallback callback) {
        getApi().postSurveyResult(result).enqueue(callback);
    }

    static void activateSurvey(int surveyId, RestVelridexActivatePayload activatePayload, RestResultCallback callback) {
        getApi().putActivatedSurvey(surveyId, activatePayload).enqueue(callback);
    }

    static void actionedSurvey(int surveyId, RestVelridexActivatePayload actionedPayload, RestSurveyCallback callback) {
        getApi().putActionedSurvey(surveyId, actionedPayload).enqueue(callback);
    }

    static void activatePayload(int campaignId, RestVelridexActivatePayload activatePayload, RestPayloadCallback callback) {
        getApi().putActivatedPayload(campaignId, activatePayload).enqueue(callback);
    }

    /**
     * Blocking execute, so this must run off the main thread. Returns the body on a 2xx response
     * and null on an HTTP error or IOException; reading the error body's string can itself throw
     * IOException, which the same catch handles.
     */
    static RestVelridexVenue.Event refreshEventById(int eventId) {
        final Call<RestVelridexVenue.Event> call = getApi().refreshEventById(eventId);

        try {
            retrofit2.Response<RestVelridexVenue.Event> response = call.execute();
            if (response.isSuccessful()){
                L.d(TAG, "Successfully downloaded new campaign from server: " + response.body().getName());
                return response.body();
            }else{
                L.e(TAG, "Failed to load new campaign from server due to: "+ response.errorBody().string());
            }

        } catch (IOException e) {
            L.e(TAG, "Error while downloading new campaign" + e.getMessage());
        }

        return null;
    }

    /**
     * Same pattern as refreshEventById, for a survey.
     */
    static RestVelridexSurvey refreshSurveyById(int surveyId) {
        final Call<RestVelridexSurvey> call = getApi().refreshSurveyById(surveyId);

        try {
            retrofit2.Response<RestVelridexSurvey> response = call.execute();
            if (response.isSuccessful()){
                L.d(TAG, "Successfully downloaded new Survey from server: " + response.body().getName());
                return response.body();
            }else{
                L.e(TAG, "Failed to load new Survey from server due to: "+ response.errorBody().string());
            }

        } catch (IOException e) {
            L.e(TAG, "Error while downloading new campaign" + e.getMessage());
        }

        return null;
    }

    /**
     * Same pattern again, for a payload.
     */
    static RestVelridexPayload refreshPayloadById(int payloadId) {
        final Call<RestVelridexPayload> call = getApi().refreshPayloadById(payloadId);

        try {
            retrofit2.Response<RestVelridexPayload> response = call.execute();
            if (response.isSuccessful()) {
                L.d(TAG, "Successfully downloaded new payload from server: " + response.body().getName());
                return response.body();
            }else{
                L.e(TAG, "Failed to load new payload from server due to: "+ response.errorBody().string());
            }

        } catch (IOException e) {
            L.e(TAG, "Error while downloading new campaign" + e.getMessage());
        }
        return null;
    }

    /**
     * When initialized, the token is sent, on a new thread if this is called on the main looper
     * (because the send blocks on the network) and otherwise on the caller's thread; the boolean
     * result is dropped. When not initialized, the token is only stored under TOKEN_KEY.
     */
    public static void registerPushToken(Context context,final String token) {
        if (isInitialized()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread() {
                    public void run() {
                        sendPushNotToken(token);
                    }
                }.start();
            }else{
                sendPushNotToken(token);
            }
        }else{
            saveToken(context, token);
        }
    }

    /**
     * apply writes in the background, unlike the commit used for the X-Velridex-ID preference.
     */
    private static void saveToken(Context context, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TOKEN_KEY, token);
        editor.apply();
    }

    /**
     * Returns true only for a 2xx response; false on an HTTP error or IOException.
     */
    static boolean sendPushNotToken(String token){
        final Call<RestBooleanResponse> call = getApi().putRegistrationToken(new RestRegistrationPushToken(token));

        try {
            retrofit2.Response<RestBooleanResponse> response = call.execute();
            if (response.isSuccessful()){
                L.d(TAG, "Successfully registered for push notification " + response.body().getSuccess());
                return true;
            }else{
                L.d(TAG, "Failed to register for pushes due to: "+ response.errorBody().string());
            }

        } catch (IOException e) {
            L.e(TAG, "Error while registering for push notification" + e.getMessage());
        }

        return false;
    }
}

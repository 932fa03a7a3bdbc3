/*
 * Checks whether GPS location is on and, if it is not, asks Google Play services to show the
 * system prompt for turning it on. isLocationOn is a synchronous check of the LocationManager.
 * Loc_Update runs an asynchronous settings check, and when that check fails it opens the prompt
 * through startResolutionForResult on the held Activity. The user's answer reaches only the
 * Activity, so its onActivityResult must pass the values on to setOnActivityResult. The continue
 * listener has to be set before that answer arrives.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class CheckLocationOnOff {

    /**
     * These match Activity.RESULT_OK and Activity.RESULT_CANCELED, so the resultCode the host
     * Activity receives can be compared as it is.
     */
    static final int RESULT_OK = -1;
    static final int RESULT_CANCELED = 0;
    /**
     * The request code of the enable-location prompt, answered in setOnActivityResult.
     */
    static final int REQUEST_LOCATION = 198;
    protected static final String TAG = "LocationOnOff";
    /**
     * Must be an Activity: the task listeners are scoped to it, and startResolutionForResult needs
     * it to launch the prompt.
     */
    private Activity mContext;
    private LocationRequest mLocationRequest;
    private boolean isLocationEnabled = false;
    private OnSuccesContinueListener continueListener;

    public CheckLocationOnOff(Activity context) {
        mContext = context;
    }

    /**
     * Example: if the GPS provider is enabled and listed, this returns true; if only network
     * location is enabled, it returns false. No prompt is shown here.
     */
    public boolean isLocationOn() {
        isLocationEnabled = false;
        final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasGPSDevice(mContext)) {
            L.d(TAG, "Gps already enabled by user");
            isLocationEnabled = true;
        }
return isLocationEnabled;
    }
    /**
     * A null manager or a null provider list counts as having no GPS, so isLocationOn then returns
     * false.
     */
    private boolean hasGPSDevice(Context context) {
        final LocationManager mgr = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (mgr == null)
            return false;
        final List<String> providers = mgr.getAllProviders();
        if (providers == null)
            return false;
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Intervals are in milliseconds (30 s wanted, 10 s fastest). The request only tests the device
     * settings here; no updates are requested with it.
     */
    public void Loc_Update(){
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(10000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true);

        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(mContext)
                .checkLocationSettings(builder.build());

        // Listeners bound to the Activity are removed when it stops, so a check that finishes
        // after that runs neither callback.
        task.addOnSuccessListener(mContext, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                L.d(TAG, "Gps already enabled by user");
                // inside here, location is already turned on
            }
        });

        task.addOnFailureListener(mContext, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(mContext, "Gps not enabled", Toast.LENGTH_SHORT).show();
                // Only a resolvable failure can open the prompt; any other failure ends with the
                // toast alone.
                if (e instanceof ResolvableApiException) {
                    // Location settings aren't satisfied
                    // below line helps to ask the user to turn on location Service
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(
                                mContext,
                                REQUEST_LOCATION);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // If the prompt cannot be sent, no result comes back and the continue
                        // listener never runs.
                        sendEx.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Example: REQUEST_LOCATION with -1 shows the enabled toast and calls the listener;
     * REQUEST_LOCATION with 0 shows the cancel toast only; any other pair of codes is ignored.
     */
    public void setOnActivityResult(int requestCode, int resultCode, Intent data){
        L.d("onActivityResult()", Integer.toString(resultCode));

        switch (requestCode) {
            case REQUEST_LOCATION:
                switch (resultCode) {
                    case RESULT_OK:
                        Toast.makeText(mContext, "Location enabled by user!", Toast.LENGTH_LONG).show();
                        if(continueListener != null) continueListener.onCallBackSucces();
                        break;
                    case RESULT_CANCELED:
                        Toast.makeText(mContext,"Location not enabled, user cancelled.", Toast.LENGTH_LONG).show();
                        break;
                }
                break;
        }
    }

    /**
     * Holds one listener, so a later call replaces the earlier one, and null turns the callback
     * off.
     */
    public  void setLocationOnOffListener(OnSuccesContinueListener listener){
        continueListener = listener;
    }

    public interface  OnSuccesContinueListener{
        void onCallBackSucces();
    }
}

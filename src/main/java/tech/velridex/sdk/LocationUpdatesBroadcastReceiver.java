/*
 * Receives batched location fixes by broadcast, stores them through HelpersLocationHelper, and
 * logs the stored text read back from the same helper.
 */
package tech.velridex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.util.List;

/**
 * Receiver for handling location updates. This is a Broadcast Intent being set via the
 * PendingIntent object passed back from a call to
 * {@code FusedLocationProviderApi.requestLocationUpdates()}.
 */

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "LUBroadcastReceiver";
    /**
     * The receiver's intent action. The PendingIntent given to the fused provider must carry
     * exactly this string, or onReceive ignores the broadcast.
     */
    static final String ACTION_PROCESS_UPDATES =
            "com.google.android.gms.location.sample.locationupdatespendingintent.action" +
                    ".PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult yields null when the intent carries no location result, and then
                // nothing is stored.
                LocationResult result = LocationResult.extractResult(intent);

                if (result != null) {
                    List<Location> locations = result.getLocations();
                    HelpersLocationHelper.setLocationUpdatesResult(context, locations);
                    Log.i(TAG, HelpersLocationHelper.getLocationUpdatesResult(context));
                }



            }
        }
    }


}

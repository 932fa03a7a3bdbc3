/*
 * Guard checks for the SDK's entry points: each one throws an SDK exception when a required string
 * is null or empty or the SDK is not set up. setOrientation locks an SDK screen to portrait.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

final class HelpersValidate {

    private HelpersValidate() {}

    static void isNotNullOrEmpty(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new ExceptionsVelridexSdkException(name + " must not be null or empty");
        }
    }

    static void sdkInitialized() {
        if (!VelridexSdk.isInitialized()) {
            throw new ExceptionsVelridexSdkNotInitializedException("VelridexSdk is not initialized. Call VelridexSdk.initialize first.");
        }
    }

    /**
     * Also passes when credentials were saved by an earlier session.
     */
    static void sdkInitialized(Context context) {
        // Short-circuit: initialize(context) is tried only when the SDK is not yet initialized,
        // and the exception is thrown only if that attempt also returns false.
        if (!VelridexSdk.isInitialized() && !VelridexSdk.initialize(context)) {
            throw new ExceptionsVelridexSdkNotInitializedException("VelridexSdk is not initialized. Call VelridexSdk.initialize first.");
        }
    }

    /**
     * The SDK's screens are shown in portrait.
     */
    static void setOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}

/*
 * Checks the showcase's start screen. A start configures the SDK, loads the current venues and
 * sends a stored push token. A first start without location asks for it and only then starts the
 * session. Tapping each of four code buttons once reveals the developer button, while a repeated
 * tap keeps it hidden until the logo is tapped. The My, Privacy and Support buttons open their
 * screens.
 */
package tech.velridex.showcase.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import tech.velridex.sdk.VelridexTestCase;
import tech.velridex.sdk.ViewsPayloadActivity;
import tech.velridex.sdk.ViewsPrivacyActivity;

public class MainActivityTest extends VelridexTestCase {

    @Test
    public void startInitialisesTheSdkAndCachesTheVenues() {
        // A push token is stored under token in token_pref before the start; the backend is
        // expected to receive it.
        app.getSharedPreferences("token_pref", Context.MODE_PRIVATE).edit().putString("token", "push-token-1").commit();

        startApp();

        // The backend records each request as method, path and status code.
        assertTrue(backend.requests().contains("GET /api/config 200"));
        assertTrue(backend.requests().contains("GET /api/v2/venue/current 200"));
        waitFor("the stored push token sent", () -> backend.tokens().toString().contains("push-token-1"));
    }

    @Test
    public void aFirstStartAsksForFineThenBackgroundLocationAndThenStartsTheSession() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Helpers.saveCurrentApiKey(app, KEY, backend.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Fine location is expected in the first request and background location in the second,
        // each asked for alone; each is granted in the shadow before its result is delivered with
        // that request's own code.
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{permission}, request.requestedPermissions);
            shadowOf(app).grantPermissions(permission);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        waitFor("the session", () -> sdkLog().contains("Geofences were successfully added"));
    }

    @Test
    public void eachCodeButtonTappedOnceShowsTheDeveloperButton() {
        // create() runs only onCreate, so no session starts; the code buttons work without one.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        View developer = activity.findViewById(R.id.btnDeveloper);
        int[] codes = {R.id.btnCode1, R.id.btnCode2, R.id.btnCode3, R.id.btnCode4};

        assertEquals(View.INVISIBLE, developer.getVisibility());
        for (int code : codes) activity.findViewById(code).performClick();
        assertEquals(View.VISIBLE, developer.getVisibility());
    }

    @Test
    public void aButtonPressedTwiceKeepsTheDeveloperButtonHiddenUntilTheLogoResets() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        View developer = activity.findViewById(R.id.btnDeveloper);
        int[] codes = {R.id.btnCode1, R.id.btnCode2, R.id.btnCode3, R.id.btnCode4};

        // btnCode2 tapped before the sequence makes it a repeat within it, so the four taps that
        // follow leave the button hidden.
        activity.findViewById(R.id.btnCode2).performClick();
        for (int code : codes) activity.findViewById(code).performClick();
        assertEquals(View.INVISIBLE, developer.getVisibility());

        // The logo resets the taps; the same sequence then reveals the developer button and hides
        // btnCode1.
        activity.findViewById(R.id.deviceLogoWhite).performClick();
        for (int code : codes) activity.findViewById(code).performClick();
        assertEquals(View.VISIBLE, developer.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCode1).getVisibility());
    }

    @Test
    public void myPrivacyAndSupportOpenTheirScreens() {
        MainActivity activity = startApp();

        activity.findViewById(R.id.btnMyVelridex).performClick();
        assertEquals(ViewsPayloadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(ViewsPrivacyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnSupport).performClick();
        // The support intent is started some time after the click, so it is polled with peek,
        // which leaves it in place for the get below.
        waitFor("the log mail offered", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

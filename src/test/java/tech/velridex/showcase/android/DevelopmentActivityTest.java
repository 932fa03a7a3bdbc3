/*
 * Exercises the showcase's developer screen. btnEnv4 steps the key field through preset keys,
 * btnEnv5 saves the key, URL and tester id, the environment radio buttons pick the URL that back
 * saves, an empty key is refused, and btnEnv1 to btnEnv3 open the data, map and log screens.
 * Results are read back through Helpers.loadData and VelridexSdk.loadXVelridexId.
 */
package tech.velridex.showcase.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tech.velridex.sdk.VelridexTestCase;
import tech.velridex.sdk.ViewsDataActivity;
import tech.velridex.sdk.ViewsLogActivity;
import tech.velridex.sdk.ViewsMapActivity;

public class DevelopmentActivityTest extends VelridexTestCase {

    private DevelopmentActivity open() {
        return Robolectric.buildActivity(DevelopmentActivity.class).setup().get();
    }

    @Test
    public void cyclingAndSavingAKeyReinitialisesTheSdk() {
        Helpers.saveCurrentApiKey(app, KEY, backend.url());
        DevelopmentActivity activity = open();
        assertEquals("SDK version 1.3.4", ((TextView) activity.findViewById(R.id.sdkVersion)).getText().toString());

        // The screen opens on the saved KEY, so one click gives API_KEY_PLACEHOLDER_2, the value
        // after it in the cycle that the next test walks.
        activity.findViewById(R.id.btnEnv4).performClick();
        ((EditText) activity.findViewById(R.id.inputXVelridexId)).setText("tester-7");
        activity.findViewById(R.id.btnEnv5).performClick();

        assertEquals("API_KEY_PLACEHOLDER_2", Helpers.loadData(app, Helpers.KEY_API_KEY));
        // No environment was picked, so the saved URL stays the backend's.
        assertEquals(backend.url(), Helpers.loadData(app, Helpers.KEY_API_URL));
        assertEquals("tester-7", tech.velridex.sdk.VelridexSdk.loadXVelridexId(app));
        // The new key leads to a new session against the same backend.
        waitFor("a session with the new key", () -> backend.requests().contains("GET /api/v2/venue/current 200"));
    }

    @Test
    public void keyButtonCyclesThroughThePresetKeys() {
        // Opened with nothing saved; six clicks show a cycle of five presets, the sixth value
        // repeating the first.
        DevelopmentActivity activity = open();
        EditText key = activity.findViewById(R.id.inputApiKey);
        String[] expected = {"API_KEY_PLACEHOLDER_2", "API_KEY_PLACEHOLDER", "API_KEY_PLACEHOLDER_4",
                "API_KEY_PLACEHOLDER_5", "API_KEY_PLACEHOLDER_1", "API_KEY_PLACEHOLDER_2"};
        for (String next : expected) {
            activity.findViewById(R.id.btnEnv4).performClick();
            assertEquals(next, key.getText().toString());
        }
    }

    @Test
    public void environmentButtonsChooseTheUrlThatBackSaves() {
        // without location access the SDK only asks for it, so nothing calls the chosen server
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // QAT is saved beforehand, so its radio button starts checked.
        Helpers.saveCurrentApiKey(app, KEY, Helpers.API_URL_QAT);
        DevelopmentActivity activity = open();
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.rbQat)).isChecked());

        activity.findViewById(R.id.rbDev).performClick();
        // Only the last choice counts: Live is what back saves.
        activity.findViewById(R.id.rbLive).performClick();
        activity.onBackPressed();

        assertEquals(Helpers.API_URL_LIVE, Helpers.loadData(app, Helpers.KEY_API_URL));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFirstSaveWithoutChoosingAnEnvironmentKeepsTheUrlShown() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        DevelopmentActivity activity = open();
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.rbUat)).isChecked());
        ((EditText) activity.findViewById(R.id.inputApiKey)).setText(KEY);
        activity.findViewById(R.id.btnEnv5).performClick();
        assertEquals(Helpers.API_URL_UAT, Helpers.loadData(app, Helpers.KEY_API_URL));
    }

    @Test
    public void anEmptyKeyIsRefusedAndBackIsIgnored() {
        Helpers.saveCurrentApiKey(app, KEY, backend.url());
        DevelopmentActivity activity = open();
        ((EditText) activity.findViewById(R.id.inputApiKey)).setText("");

        activity.findViewById(R.id.btnEnv5).performClick();
        assertEquals("You must enter an api key", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();

        // The refused save also blocks back: the activity stays open and the key saved before is
        // unchanged.
        assertFalse(activity.isFinishing());
        assertEquals(KEY, Helpers.loadData(app, Helpers.KEY_API_KEY));
    }

    @Test
    public void buttonsOneToThreeOpenTheDataMapAndLogScreens() {
        DevelopmentActivity activity = open();
        Class<?>[] screens = {ViewsDataActivity.class, ViewsMapActivity.class, ViewsLogActivity.class};
        int[] buttons = {R.id.btnEnv1, R.id.btnEnv2, R.id.btnEnv3};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // one its own click started.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

/*
 * Tests for the privacy screen, the privacy text refresh, the bounds of the notification limit,
 * and the log screen and log fragment. The privacy tests check the configured text and the
 * starting limit of 25, the plus, minus and opt buttons, and what happens when fine location is
 * denied. The log tests check that the SDK log is shown and later lines appear, including lines
 * logged from another thread. They also check that the mail button builds a chooser with an
 * attached report, and that opt-out leaves the log empty and disabled.
 */
package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PrivacyAndLogsTest extends VelridexTestCase {

    @Test
    public void privacyScreenShowsTheTextSavesTheOptInAndRestartsWithTheNewLimit() {
        startApp();
        ViewsPrivacyActivity privacy = Robolectric.buildActivity(ViewsPrivacyActivity.class).setup().get();
        TextView count = privacy.findViewById(R.id.max_count);
        assertEquals("We use your location only to show the content of the venues you visit.",
                ((TextView) privacy.findViewById(R.id.privacy_text)).getText().toString());
        assertEquals("25", count.getText().toString());

        // One plus click raises the shown count from 25 to 26 at once. The stored limit follows
        // asynchronously, hence the waitFor.
        privacy.findViewById(R.id.plus).performClick();
        assertEquals("26", count.getText().toString());
        waitFor("the new local limit", () -> VelridexSettings.getInstance(app).getNotificationLimit() == 26);
        // The opt button toggles the opted-in state that startApp leaves on, so one click turns it
        // off.
        privacy.findViewById(R.id.opt).performClick();
        assertFalse(VelridexSettings.getInstance(app).isOptedIn());
    }

    @Test
    public void anUpdatedPrivacyTextReplacesTheStoredOne() {
        startApp();
        VelridexSettings.getInstance(app).setPrivacyText("An older privacy text.");
        // The older text is stored first, so the check that the text now starts with We use proves
        // initPrivacy(app, -1) fetched the server's text and replaced the stored one.
        VelridexSdkManager.getInstance(app).initPrivacy(app, -1);
        waitFor("the server's text", () -> VelridexSettings.getInstance(app).getPrivacyText().startsWith("We use"));
    }

    @Test
    public void aSessionRestartedWithoutFineLocationOnlyLogsIt() {
        startApp();
        // Fine location is denied before the plus click. The session restarted by the new limit
        // reaches geofence setup, which must only log that the permission is missing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ViewsPrivacyActivity privacy = Robolectric.buildActivity(ViewsPrivacyActivity.class).setup().get();
        privacy.findViewById(R.id.plus).performClick();
        waitFor("the venues", () -> sdkLog().contains("setupGeofences: ACCESS_FINE_LOCATION Not Granted Yet!"));
    }

    @Test
    public void privacyLimitStaysWithinZeroTo999() {
        // No startApp is needed here; each limit is set directly before its screen is built.
        VelridexSettings settings = VelridexSettings.getInstance(app);
        settings.setNotificationLimit(999);
        ViewsPrivacyActivity top = Robolectric.buildActivity(ViewsPrivacyActivity.class).setup().get();
        // At the upper bound of 999, plus leaves the count at 999; at 0, minus below leaves it at
        // 0.
        top.findViewById(R.id.plus).performClick();
        assertEquals("999", ((TextView) top.findViewById(R.id.max_count)).getText().toString());

        settings.setNotificationLimit(0);
        ViewsPrivacyActivity bottom = Robolectric.buildActivity(ViewsPrivacyActivity.class).setup().get();
        bottom.findViewById(R.id.minus).performClick();
        assertEquals("0", ((TextView) bottom.findViewById(R.id.max_count)).getText().toString());
    }

    @Test
    public void logScreenShowsTheSdkLogLiveAndMailsIt() throws Exception {
        startApp();
        ViewsLogActivity log = Robolectric.buildActivity(ViewsLogActivity.class).setup().get();
        EditText text = log.findViewById(R.id.log_edit_text);
        assertTrue(text.getText().toString().contains("Geofences were successfully added"));

        // This line is logged after the screen was built, so it can only appear through the live
        // update.
        L.d("Test", "a line after the screen opened");
        waitFor("the live line", () -> text.getText().toString().contains("a line after the screen opened"));

        log.findViewById(R.id.fab).performClick();
        waitFor("the mail", () -> shadowOf(log).peekNextStartedActivity() != null);
        // The chooser wraps the email intent in EXTRA_INTENT. The attachment's last path segment
        // names a file in the app's files directory, which is read back as UTF-8.
        Intent chooser = shadowOf(log).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Send email via…", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("support@sdk-backend.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        String report = new String(Files.readAllBytes(new File(app.getFilesDir(), attachment.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("Device model: "));
        assertTrue(report.contains("a line after the screen opened"));
    }

    @Test
    public void logScreensAreEmptyAndDisabledWhenOptedOut() {
        startApp();
        // Opting out after startup must leave the log text empty and the field disabled.
        VelridexSettings.getInstance(app).setOptedIn(false);
        EditText text = Robolectric.buildActivity(ViewsLogActivity.class).setup().get().findViewById(R.id.log_edit_text);
        assertEquals("", text.getText().toString());
        assertFalse(text.isEnabled());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LogActivityFragment fragment = new LogActivityFragment();
        // commitNow attaches the fragment synchronously, so getView() is already non-null on the
        // next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertFalse(((EditText) fragment.getView().findViewById(R.id.log_edit_text)).isEnabled());
    }

    @Test
    public void logFragmentShowsTheSdkLogLive() {
        startApp();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        LogActivityFragment fragment = new LogActivityFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        EditText text = fragment.getView().findViewById(R.id.log_edit_text);
        assertTrue(text.getText().toString().contains("Geofences were successfully added"));
        // A pause and resume come before the new line is logged, so live updates must still arrive
        // after that cycle.
        host.pause().resume();

        Thread logger = new Thread(() -> L.e("Test", "another line"));   // as the SDK's threads log
        logger.start();
        try {
            // Joining makes sure the line has been logged before waiting. The text may still
            // update later, so the check goes through waitFor.
            logger.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        waitFor("the live line", () -> text.getText().toString().contains("another line"));
    }
}

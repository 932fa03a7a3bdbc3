/*
 * Robolectric tests that drive the SDK's payload screens. These are the inbox list built from
 * triggered payloads and surveys, and the message, image, audio, YouTube and uploaded-video
 * screens opened with payload intents. Most tests call startApp, seed VelridexSettings, build an
 * activity with Robolectric, then check views, the next started activity, toasts, backend records
 * or saved flags. The helpers openInbox, startedScreen and payload are shared across the tests.
 * Effects that arrive asynchronously, such as activation or action reporting, are awaited with
 * waitFor instead of being asserted at once.
 */
package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.youtube.player.YouTubeInitializationResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.security.InvalidParameterException;

public class PayloadScreensTest extends VelridexTestCase {

    /**
     * Runs the inbox through setup and then forces a 480 by 2000 exact measure and layout. Without
     * that layout pass the RecyclerView has no attached row views, and the getChildAt calls in the
     * row-clicking tests would return null.
     */
    private RecyclerView openInbox() {
        ViewsPayloadActivity inbox = Robolectric.buildActivity(ViewsPayloadActivity.class).setup().get();
        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Removes the next intent started on the application and returns its class name, or null when
     * nothing was started. Because the intent is consumed, two calls in a row can give different
     * answers.
     */
    private String startedScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Addresses the given screen class inside the showcase application package and adds the
     * payload_id, title and message extras. Callers chain whatever media or link extras a
     * particular screen reads.
     */
    private static Intent payload(Class<? extends Activity> screen, int id, String title, String message) {
        return new Intent().setClassName("tech.velridex.showcase.android", screen.getName())
                .putExtra("payload_id", id).putExtra("title", title).putExtra("message", message);
    }

    @Test
    public void inboxListsTriggeredContentAndOpensIt() {
        startApp();
        VelridexSettings settings = VelridexSettings.getInstance(app);
        settings.saveTriggeredPayload(app, 101);
        settings.saveTriggeredPayload(app, 106);
        settings.saveTriggeredSurvey(app, 201);

        // The saves above give three rows in saving order. Row 0 is payload 101 titled Welcome,
        // row 1 is payload 106 and row 2 is survey 201.
        RecyclerView list = openInbox();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Welcome", ((TextView) list.getChildAt(0).findViewById(R.id.message_text_view)).getText().toString());

        list.getChildAt(0).performClick();
        // The intent is read directly rather than through startedScreen, because its CTA_DEEP_LINK
        // extra is checked as well as its class.
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewsMessagePayloadActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("https://harbour.example/programme", message.getStringExtra("CTA_DEEP_LINK"));
        list.getChildAt(1).performClick();
        // Payload 106 opens no screen; its click only shows a toast with the silent-message text.
        assertEquals("This is a Silent Message.", ShadowToast.getTextOfLatestToast());
        list.getChildAt(2).performClick();
        assertEquals(ViewsSurveyActivity.class.getName(), startedScreen());
    }

    @Test
    public void inboxRoutesEachPayloadTypeToItsScreen() {
        startApp();
        VelridexSettings settings = VelridexSettings.getInstance(app);
        for (int id : new int[]{102, 103, 104, 105}) settings.saveTriggeredPayload(app, id);
        settings.saveTriggeredSurvey(app, 201);
        // Posting a result for survey 201 makes its row open ViewsSurveyResultActivity instead of
        // the survey screen, as the fifth expected class shows.
        settings.savePostedResultSurvey(app, 201);

        RecyclerView list = openInbox();
        Class<?>[] screens = {ViewsImagePayloadActivity.class, ViewsVideoPayloadActivity.class,
                ViewsCustomVideoPayloadActivity.class, ViewsAudioPayloadActivity.class, ViewsSurveyResultActivity.class};
        // Rows follow the order of saving. Row i must start screens[i], so 102 to 105 map to the
        // image, YouTube video, uploaded video and audio screens.
        for (int i = 0; i < screens.length; i++) {
            list.getChildAt(i).performClick();
            assertEquals(screens[i].getName(), startedScreen());
        }
    }

    @Test
    public void aVideoRowWithoutAUrlOpensNothing() {
        startApp();
        VelridexSettings settings = VelridexSettings.getInstance(app);
        settings.saveTriggeredPayload(app, 103);
        // The regex deletes the url member and the comma before it from the cached JSON of payload
        // 103. For example, `,"url": "x"}` becomes `}`, so the row still parses but has no video
        // address.
        settings.cachePayloadJson(app, 103, settings.getCachedPayloadJson(app, 103).replaceAll(",\\s*\"url\":\\s*\"[^\"]*\"", ""));

        openInbox().getChildAt(0).performClick();
        // Clicking the row without a url starts no activity at all.
        assertEquals(null, startedScreen());
    }

    @Test
    public void inboxIsEmptyWhenTheUserOptedOut() {
        startApp();
        VelridexSettings.getInstance(app).saveTriggeredPayload(app, 101);
        // The opt-out comes after a payload was already triggered, so the visible empty view
        // proves the opt-out flag alone empties the inbox.
        VelridexSettings.getInstance(app).setOptedIn(false);
        ViewsPayloadActivity inbox = Robolectric.buildActivity(ViewsPayloadActivity.class).setup().get();
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void messageScreenReportsTheActivationAndItsLinkTheAction() {
        startApp();
        Intent intent = payload(ViewsMessagePayloadActivity.class, 101, "Welcome", "Welcome to Harbour Hall!")
                .putExtra("CTA_DEEP_LABEL", "Programme").putExtra("CTA_DEEP_LINK", "https://harbour.example/programme");
        ViewsMessagePayloadActivity screen = Robolectric.buildActivity(ViewsMessagePayloadActivity.class, intent).setup().get();

        assertEquals("Welcome", ((TextView) screen.findViewById(R.id.title_view)).getText().toString());
        assertEquals("Welcome to Harbour Hall!", ((TextView) screen.findViewById(R.id.text_view)).getText().toString());
        // Activation is reported in the background, so the test waits for the local flag before
        // reading activationTime from the backend's record of payload 101.
        waitFor("activation saved", () -> VelridexSettings.getInstance(app).isPayloadActivated(app, 101));
        assertNotNull(backend.find("payloads", 101).get("activationTime"));

        ViewGroup layout = screen.findViewById(R.id.message_view_linear_layout);
        // The link is expected as the last child of the message layout, with its label taken from
        // CTA_DEEP_LABEL.
        TextView link = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("Programme", link.getText().toString());
        link.performClick();
        // One click both marks the payload actioned, locally and on the backend, and starts an
        // ACTION_VIEW intent for the CTA_DEEP_LINK value.
        waitFor("action saved", () -> VelridexSettings.getInstance(app).isPayloadActioned(app, 101));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://harbour.example/programme", opened.getDataString());
        assertTrue(backend.find("payloads", 101).get("actioned").getAsBoolean());

        // an action without a link opens nothing
        new ActionReceiver().onReceive(app, new Intent().putExtra(ActionReceiver.PAYLOAD_ID, 101));
        // The receiver was handed only PAYLOAD_ID, so null here means no view intent follows an
        // action that carries no link.
        assertEquals(null, startedScreen());
    }

    @Test
    public void messageScreenWithoutActionStillShowsItsContent() {
        startApp();
        Intent intent = payload(ViewsMessagePayloadActivity.class, 111, "See you", "The market closes at 18:00.");
        ViewsMessagePayloadActivity screen = Robolectric.buildActivity(ViewsMessagePayloadActivity.class, intent).setup().get();

        assertTrue(screen.findViewById(R.id.title_view).isShown());
        assertTrue(screen.findViewById(R.id.text_view).isShown());
        // Without CTA extras the whole link layout is GONE, while the title and text views stay
        // shown.
        assertEquals(View.GONE, screen.findViewById(R.id.message_view_linear_layout).getVisibility());
    }

    @Test
    public void imageScreenDownloadsTheImageWithTheApiKey() {
        startApp();
        // The image URL points at the test backend, and the request log below shows whether the
        // screen fetched it.
        Intent intent = payload(ViewsImagePayloadActivity.class, 102, "Map", "Find your way around.")
                .putExtra("image_url", backend.url() + "media/hall.png");
        ViewsImagePayloadActivity screen = Robolectric.buildActivity(ViewsImagePayloadActivity.class, intent).setup().get();

        ImageView image = screen.findViewById(R.id.image_view);
        waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable);
        // backend.requests() holds entries in the form METHOD path status. This entry shows the
        // image was fetched under /api and answered with 200.
        assertTrue(backend.requests().contains("GET /api/media/hall.png 200"));
        waitFor("activation saved", () -> VelridexSettings.getInstance(app).isPayloadActivated(app, 102));
    }

    @Test
    public void audioScreenStreamsWithPlayAndPause() {
        startApp();
        String url = backend.url() + "media/goodbye.mp3";
        // The media info is registered under the URL with ?apiKey= and KEY appended. Playback only
        // gets its 30000 ms duration if the screen requests exactly that address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "?apiKey=" + KEY), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // as on a device, a call that the player's state does not allow is refused
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        Intent intent = payload(ViewsAudioPayloadActivity.class, 105, "Goodbye", "Thanks for visiting.").putExtra("audio_url", url);
        ActivityController<ViewsAudioPayloadActivity> controller = Robolectric.buildActivity(ViewsAudioPayloadActivity.class, intent).setup();
        ViewsAudioPayloadActivity screen = controller.get();

        TextView play = screen.findViewById(R.id.audio_play);
        android.widget.SeekBar bar = screen.findViewById(R.id.sBar);
        // Playback starts without a click; the button then reads Pause and the seek bar maximum
        // equals the registered 30000 ms.
        waitFor("playing", () -> play.getText().toString().equals("Pause"));
        assertEquals(30000, bar.getMax());
        // A single click pauses the player and turns the label back to Play.
        play.performClick();
        assertEquals("Play", play.getText().toString());
        waitFor("activation saved", () -> VelridexSettings.getInstance(app).isPayloadActivated(app, 105));

        // another audio payload delivered to the open screen plays in its player
        String next = backend.url() + "media/welcome.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(next + "?apiKey=" + KEY), new ShadowMediaPlayer.MediaInfo(20000, 0));
        // newIntent hands a second audio payload to the running activity. The seek bar maximum
        // switching to 20000 shows the same screen prepared the new track.
        controller.newIntent(payload(ViewsAudioPayloadActivity.class, 105, "Welcome", "Hello.").putExtra("audio_url", next));
        waitFor("the new track", () -> bar.getMax() == 20000);
    }

    @Test
    public void payloadScreensRefuseMissingExtras() {
        Class<?>[] screens = {ViewsMessagePayloadActivity.class, ViewsImagePayloadActivity.class,
                ViewsAudioPayloadActivity.class, ViewsVideoPayloadActivity.class, ViewsCustomVideoPayloadActivity.class};
        // No startApp is needed, since each screen gets an empty title and create() must throw
        // InvalidParameterException. A screen that creates normally fails the test with its simple
        // name.
        for (Class<?> screen : screens) {
            try {
                Robolectric.buildActivity(screen.asSubclass(Activity.class),
                        payload(screen.asSubclass(Activity.class), 101, "", "text")).create();
                fail(screen.getSimpleName() + " opened without a title");
            } catch (InvalidParameterException expected) {
                // the screen refuses to open
            }
        }
    }

    @Test
    public void youTubeVideoScreenCuesTheVideo() {
        startApp();
        Intent intent = payload(ViewsVideoPayloadActivity.class, 103, "Opening talk", "Watch the opening talk.")
                .putExtra("video_url", "https://www.youtube.com/watch?v=aqz-KE-bpKQ");
        ViewsVideoPayloadActivity screen = Robolectric.buildActivity(ViewsVideoPayloadActivity.class, intent).setup().get();

        // player_view is read as a TextView whose text names the video id from the URL's v
        // parameter, and the progress bar is already hidden.
        assertEquals("YouTube video aqz-KE-bpKQ", ((TextView) screen.findViewById(R.id.player_view)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());

        // The failure callback is invoked directly with a null provider. It must show an alert
        // dialog.
        screen.onInitializationFailure(null, YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void uploadedVideoScreensPlayWithExoPlayer() {
        startApp();
        Intent intent = payload(ViewsCustomVideoPayloadActivity.class, 104, "Harbour film", "A short film.")
                .putExtra("video_url", backend.url() + "media/harbour.mp4");
        ViewsCustomVideoPayloadActivity screen = Robolectric.buildActivity(ViewsCustomVideoPayloadActivity.class, intent).setup().get();
        assertNotNull(((PlayerView) screen.findViewById(R.id.player_view)).getPlayer());

        // The same intent is retargeted at XViewsCustomVideoPayloadActivity, so the second screen
        // variant also gets a player.
        intent.setClassName("tech.velridex.showcase.android", XViewsCustomVideoPayloadActivity.class.getName());
        XViewsCustomVideoPayloadActivity other = Robolectric.buildActivity(XViewsCustomVideoPayloadActivity.class, intent).setup().get();
        PlayerView player = other.findViewById(R.id.player_view);
        assertNotNull(player.getPlayer());
        // The fullscreen button swaps the icon. The check uses the resource id the new drawable
        // was created from, which must be the exit-fullscreen icon.
        player.findViewById(R.id.exo_fullscreen_button).performClick();
        assertEquals(R.drawable.ic_fullscreen_exit_white,
                shadowOf(((ImageView) player.findViewById(R.id.exo_fullscreen_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void uploadedVideoScreenRecreatedKeepsItsPositionAndFullscreen() {
        startApp();
        Intent intent = payload(XViewsCustomVideoPayloadActivity.class, 104, "Harbour film", "A short film.")
                .putExtra("video_url", backend.url() + "media/harbour.mp4");
        ActivityController<XViewsCustomVideoPayloadActivity> first = Robolectric.buildActivity(XViewsCustomVideoPayloadActivity.class, intent).setup();
        PlayerView player = first.get().findViewById(R.id.player_view);
        player.findViewById(R.id.exo_fullscreen_button).performClick();
        // Fullscreen is turned on and the player is moved to 12000 ms before the state is saved.
        player.getPlayer().seekTo(12000);
        Bundle state = new Bundle();
        // Pause, saveInstanceState, stop and destroy run in lifecycle order, so the Bundle holds
        // what the screen saves when it is torn down.
        first.pause().saveInstanceState(state).stop().destroy();

        // Rebuilding with the saved Bundle must reopen the fullscreen dialog, making it the latest
        // dialog, with its player at the saved 12000 ms.
        Robolectric.buildActivity(XViewsCustomVideoPayloadActivity.class, intent).setup(state);
        Dialog fullscreen = ShadowDialog.getLatestDialog();
        assertTrue(fullscreen.isShowing());
        assertEquals(12000, ((PlayerView) fullscreen.findViewById(R.id.player_view)).getPlayer().getCurrentPosition());
    }
}

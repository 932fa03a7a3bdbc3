/*
 * Robolectric tests of the SDK's data list and map screens, run after startApp where venues are
 * needed. The data screen is checked for its event headers, payload rows with type icon and
 * triggered status, rows recycled across a paused event, and the empty state when nothing is
 * cached or the user opted out. The map is checked for its two venue polygons, with and without
 * location permission, the camera move after a campaign is picked, and the toast shown when there
 * are no campaigns.
 */
package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DataAndMapScreensTest extends VelridexTestCase {

    @Test
    public void dataScreenListsTheCachedEventsWithTheirContentAndStatus() {
        startApp();
        // Marks payload 101 as triggered; the Welcome row must then show the activated status
        // icon.
        VelridexSettings.getInstance(app).saveTriggeredPayload(app, 101);

        ViewsDataActivity activity = Robolectric.buildActivity(ViewsDataActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A RecyclerView creates children only after measure and layout; the fixed 480 by 2000
        // area must hold enough rows for getChildAt to reach position 7.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Harbour Days", ((TextView) list.getChildAt(0).findViewById(R.id.title_campaign)).getText().toString());
        // Position 0 is the event header, and payload rows follow it: Welcome first, then the
        // image payload.
        View welcome = list.getChildAt(1), image = list.getChildAt(2);
        assertEquals("Welcome", ((TextView) welcome.findViewById(R.id.payload_message)).getText().toString());
        assertEquals(R.drawable.tech_velridex_sdk_ic_message, drawableOf(welcome, R.id.payload_image));
        assertEquals(R.drawable.tech_velridex_sdk_payload_activated, drawableOf(welcome, R.id.payload_status));
        assertEquals(R.drawable.tech_velridex_sdk_ic_image, drawableOf(image, R.id.payload_image));
        // The image payload was not triggered, so it shows the not-activated icon; position 7 is a
        // survey row.
        assertEquals(R.drawable.tech_velridex_sdk_payload_not_activated, drawableOf(image, R.id.payload_status));
        assertEquals(R.drawable.tech_velridex_sdk_ic_survey, drawableOf(list.getChildAt(7), R.id.payload_image));
    }

    @Test
    public void dataRowsFollowTheirOwnEventWhenAPausedOneWasBoundLast() {
        startApp();
        VelridexSettings settings = VelridexSettings.getInstance(app);
        String market = RestVelridexRetrofitController.GSON.toJson(settings.getCachedVenue(app, 2));
        // Venue 2's cached JSON is rewritten with paused set to true and cached again, so its
        // events come back paused.
        settings.cacheVenueJson(app, 2, market.replace("\"paused\":false", "\"paused\":true"));
        RecyclerView list = Robolectric.buildActivity(ViewsDataActivity.class).setup().get().findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Scans from position 1 for the next header, view type 0, which the test takes as the
        // paused event's header.
        int paused = 1;
        while (adapter.getItemViewType(paused) != 0) paused++;

        // scrolling up: the paused event's header is bound, then a row of the event above it
        RecyclerView.ViewHolder header = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(header, paused);
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 1);
        adapter.bindViewHolder(row, 1);
        assertEquals("Welcome", ((TextView) row.itemView.findViewById(R.id.payload_message)).getText().toString());

        // the same holder recycled for a row of the paused event keeps nothing of the last one
        adapter.bindViewHolder(row, paused + 1);
        // An empty message means no text from the Welcome row survived the rebind.
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.payload_message)).getText().toString());
    }

    private static int drawableOf(View row, int id) {
        // Reads which drawable resource the ImageView was built from, so icons compare as resource
        // ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dataScreenIsEmptyWhenNothingIsCachedOrTheUserOptedOut() {
        // Runs before startApp, so nothing is cached and the empty view shows.
        ViewsDataActivity empty = Robolectric.buildActivity(ViewsDataActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());

        startApp();
        // Opting out hides the pull-to-refresh list as well as showing the empty view.
        VelridexSettings.getInstance(app).setOptedIn(false);
        ViewsDataActivity optedOut = Robolectric.buildActivity(ViewsDataActivity.class).setup().get();
        assertEquals(View.VISIBLE, optedOut.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, optedOut.findViewById(R.id.swipe_refresh_layout).getVisibility());
    }

    @Test
    public void mapDrawsTheVenuesAndMovesToTheChosenCampaign() {
        startApp();
        VelridexSettings.getInstance(app).saveTriggeredPayload(app, 101);

        ViewsMapActivity activity = Robolectric.buildActivity(ViewsMapActivity.class).setup().get();
        // A one-element array lets the lambda store the map, since captured locals must be
        // effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync answers later, so the test polls until the map exists and both venue
        // polygons are drawn.
        waitFor("the map", () -> map[0] != null && map[0].getPolygons().size() == 2);
        // Strokes are checked in the map's polygon order: first red, second green.
        assertEquals(Color.RED, map[0].getPolygons().get(0).getStrokeColor());
        assertEquals(Color.GREEN, map[0].getPolygons().get(1).getStrokeColor());

        activity.findViewById(R.id.campaigns).performClick();
        waitFor("the campaigns list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Picks the second campaign in the dialog's list; the camera must then move to latitude
        // 38.7106.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The 1e-6 tolerance absorbs floating-point rounding of the camera target.
        assertEquals(38.7106, map[0].getCameraTarget().latitude, 1e-6);
    }

    @Test
    public void mapDrawsTheVenuesWithoutLocationAccess() {
        startApp();
        // Both fine and coarse location are denied, so the venues must still be drawn without
        // location access.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ViewsMapActivity activity = Robolectric.buildActivity(ViewsMapActivity.class).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("the venues", () -> map[0] != null && map[0].getPolygons().size() == 2);
    }

    @Test
    public void mapWithoutVenuesToastsThatThereAreNoCampaigns() {
        // No startApp here, so no venues are cached.
        ViewsMapActivity activity = Robolectric.buildActivity(ViewsMapActivity.class).setup().get();
        // Each pass clicks the campaigns button again until a toast appears, because early clicks
        // may come before the screen is ready.
        waitFor("the retries", () -> {
            activity.findViewById(R.id.campaigns).performClick();
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals("No campaigns", ShadowToast.getTextOfLatestToast());
    }
}

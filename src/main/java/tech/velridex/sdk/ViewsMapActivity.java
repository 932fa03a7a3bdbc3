/*
 * Shows cached venues as colored polygons on a Google map and lets the user reload them or open a
 * list of their campaign events. Venues come from a short retry loop over the VelridexSettings
 * cache in onCreate, while the map arrives through onMapReady. onMapOrVenueReady runs after each
 * of these and only draws once both are present. Drawing clears the map, then outlines each venue
 * in red or green depending on whether any of its payloads or surveys has fired.
 * onCampaignSelected fits the camera to the venue that owns a chosen event name.
 */
package tech.velridex.sdk;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class ViewsMapActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Alpha for the polygon fill, 50 out of 255, so fills are about one fifth opaque;
     * moveCameraToVenue also reuses this value as a 50-pixel padding.
     */
    private final int POLYGON_TRANSPARENCY = 50;
    private GoogleMap mMap;
    /**
     * Stays null until the first cache read and, together with mMap, is the readiness check in
     * onMapOrVenueReady; an empty list still counts as ready.
     */
    private List<RestVelridexVenue> mVenues;
    private ProgressDialog progressDialog;

    private TextView mCampaignsButton;
    private ImageView refresh;
    /**
     * Number of cache reads made by the startup retry runnable; it caps the retries.
     */
    private int counter = 0;

    private int mTransitionType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tech_velridex_sdk_activity_map);

        progressDialog = new ProgressDialog(ViewsMapActivity.this);
        progressDialog.setMessage(getString(R.string.tech_velridex_sdk_refreshing));

        final Handler handler = new Handler();
        // Retry a few times while the venue cache is still empty
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Reads happen at most three times, 700 ms apart: with an empty cache, reads one
                // and two (counter 1 and 2) reschedule, and read three (counter 3) falls through
                // and stores the list even if it is still empty.
                counter = counter + 1;
                List<RestVelridexVenue> allCachedVenues = VelridexSettings.getInstance(getApplicationContext()).getAllCachedVenues(getApplicationContext());
                if(allCachedVenues.size() == 0 && counter < 3) {
                    handler.postDelayed(this, 700);
                }else{
                    mVenues = allCachedVenues;
                    onMapOrVenueReady();
                }
            }
        };
        // The first read runs at once, before getMapAsync below, so mMap is still null on this
        // pass and nothing is drawn yet; whichever of venues and map arrives last does the
        // drawing.
        runnable.run();


        try {
            mCampaignsButton = (TextView) findViewById(R.id.campaigns);
            // Clicks stay disabled until both the map and the venues are ready;
            // enableRefreshButton and enableCampaignsList attach the real listeners then.
            mCampaignsButton.setOnClickListener(null);
            refresh = (ImageView) findViewById(R.id.refresh);
            refresh.setOnClickListener(null);

            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

        } catch (InflateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Without either location permission the my-location layer and zoom controls stay off,
        // but the venues are still drawn.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
        }

        // The venues may already have been loaded by the retry runnable, so this call can be the
        // one that draws.
        onMapOrVenueReady();
    }

    /**
     * Join point for the map and the venue list: it does nothing until both are non-null, then
     * wires both buttons, redraws and hides the progress dialog. It is also the last step of
     * refresh and populateView, which reload mVenues first.
     */
    private void onMapOrVenueReady() {
        if(mVenues != null && mMap != null){
            enableRefreshButton();
            enableCampaignsList();

            // Add polygons to the map
            drawVenuePolygonsInMap(mMap, mVenues);

            hideProgressDialog();
        }
    }

    private void drawVenuePolygonsInMap(GoogleMap map, List<RestVelridexVenue> venues) {
        // Clearing first keeps a refresh from stacking new polygons over the old ones; without
        // opt-in the map is left empty.
        map.clear();
        if (VelridexSettings.getInstance(this).isOptedIn()) {
            // Convert each venue's locations to LatLng points
            for (RestVelridexVenue venue : venues) {

                List<LatLng> latLngs = HelpersLocationHelper.convertLocationToLatLng(venue.getLocations());

                if (latLngs != null && !latLngs.isEmpty()) {

                    // Red outlines venues with any triggered or activated payload or a non-idle
                    // survey, green all others.
                    int stroke = hasVenueTriggeredPayloads(venue) ? Color.RED : Color.GREEN;
                    int fillColor = ContextCompat.getColor(this, R.color.tech_velridex_sdk_polygon_fill);
                    // Keeps the RGB of the resource color and replaces its alpha with 50.
                    int fill = Color.argb(POLYGON_TRANSPARENCY, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor));

                    // Create a PolygonOptions object using the LatLng points
                    PolygonOptions polygonOptions = new PolygonOptions().add(latLngs.toArray(new LatLng[latLngs.size()]))
                            .strokeColor(stroke)
                            .fillColor(fill);

                    // Add the polygon to the map
                    map.addPolygon(polygonOptions);
                    // The camera jumps to the first point of each drawn venue at zoom 10, so it
                    // ends on the last venue in the list that has points.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngs.get(0), 10));
                }
            }
        }
    }

    /**
     * Walks every cached event of the venue, checking its payloads and then its surveys. Each
     * break only leaves the inner loop, but hasTriggered is never reset, so once true the result
     * stays true; a venue with no cached events gives false.
     */
    private boolean hasVenueTriggeredPayloads(RestVelridexVenue venue){
        boolean hasTriggered = false;
        for(RestVelridexVenue.Event event : VelridexSettings.getInstance(this).getCachedEventsByVenueId(this.getApplicationContext(), venue.getId())){
            for(RestVelridexPayload payload : VelridexSettings.getInstance(this).getCachedPayloadsByEventId(this.getApplicationContext(), event.getId())){
                if(VelridexSettings.getInstance(this.getApplicationContext()).isPayloadTriggered(this.getApplicationContext(), payload.getId())
                || VelridexSettings.getInstance(this.getApplicationContext()).isPayloadActivated(this.getApplicationContext(), payload.getId())){
                    hasTriggered = true;
                    break;
                }
            }
            for(RestVelridexSurvey survey : VelridexSettings.getInstance(this.getApplicationContext()).getCachedSurveysByEventId(this.getApplicationContext(), event.getId())){
                if(VelridexSettings.getInstance(this.getApplicationContext()).isSurveyStateNotIdle(this.getApplicationContext(), survey.getId())){
                    hasTriggered = true;
                    break;
                }
            }

        }

        return hasTriggered;
    }

    /**
     * Shows the progress dialog, rereads the cache and redraws; the dialog is hidden again only
     * when the map is ready too.
     */
    protected void populateView() {
        showProgressDialog();
        mVenues = VelridexSettings.getInstance(getApplicationContext()).getAllCachedVenues(getApplicationContext());
        onMapOrVenueReady();
    }

    private void enableRefreshButton(){
        // Runs the same reload as populateView on each tap.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                mVenues = VelridexSettings.getInstance(getApplicationContext()).getAllCachedVenues(getApplicationContext());
                onMapOrVenueReady();

            }
        });
    }

    private void enableCampaignsList(){
        mCampaignsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no venues or no opt-in, a toast is shown instead of the dialog.
                if (mVenues.size() > 0 && VelridexSettings.getInstance(ViewsMapActivity.this).isOptedIn()) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // If a campaigns dialog is already present, remove it
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("campaigns_dialog_fragment");
                    // Removing an open campaigns dialog in the same transaction keeps only one on
                    // screen, and addToBackStack lets Back pop the new one.
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create the dialog and show it
                    final ViewsCampaignsDialogFragment venueDialogFragment = new ViewsCampaignsDialogFragment();
                    // Collects the name of every cached event of every venue, in venue order, and
                    // passes them under the key venue_ids; findVenueByCampaignName maps a chosen
                    // name back to its venue.
                    List<String> venue_ids = new ArrayList<String>();
                    for (RestVelridexVenue resultVenue : mVenues) {
                        for (RestVelridexVenue.Event event : VelridexSettings.getInstance(ViewsMapActivity.this).getCachedEventsByVenueId(getApplicationContext(), resultVenue.getId())) {
                            venue_ids.add(event.getName());
                        }
                    }
                    Bundle args = new Bundle();
                    args.putStringArrayList("venue_ids", (ArrayList<String>) venue_ids);
                    venueDialogFragment.setArguments(args);
                    venueDialogFragment.show(ft, "campaigns_dialog_fragment");
                } else {
                    Toast.makeText(ViewsMapActivity.this, getString(R.string.tech_velridex_sdk_no_campaigns), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns the first venue that has a cached event with exactly this name, or null when none
     * matches.
     */
    private RestVelridexVenue findVenueByCampaignName(String venueName) {
        for (RestVelridexVenue resultVenue : mVenues) {
            for (RestVelridexVenue.Event event : VelridexSettings.getInstance(this).getCachedEventsByVenueId(getApplicationContext(), resultVenue.getId())) {
                if(event.getName().equals(venueName)){
                    return resultVenue;
                }
            }
        }
        return null;
    }

    private void moveCameraToVenue(RestVelridexVenue venue) {
        // Convert the venue's locations to LatLng points
        List<LatLng> points = HelpersLocationHelper.convertLocationToLatLng(venue.getLocations());

        if (points != null && !points.isEmpty()) {
            // Build a LatLngBounds object to fit the polygon in the view
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : points) {
                builder.include(point);
            }
            LatLngBounds bounds = builder.build();

            int padding = POLYGON_TRANSPARENCY; // Padding in pixels

            // Move the camera to the calculated bounds with the specified padding
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }

    }

    /**
     * Reads the chosen event name from the selected_campaign extra and fits the camera to the
     * venue that owns it.
     */
    protected void onCampaignSelected(Intent intent) {
        String name = intent.getStringExtra("selected_campaign");
        RestVelridexVenue venue = findVenueByCampaignName(name);
        moveCameraToVenue(venue);
    }

    protected void showProgressDialog() {
        // Show the progress bar
        progressDialog.show();
    }
    /**
     * hide keeps the dialog for the next refresh; onDestroy dismisses it to release its window.
     */
    protected void hideProgressDialog() {
        // Hide the progress bar
        progressDialog.hide();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }
}

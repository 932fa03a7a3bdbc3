/*
 * Shows the cached venue data as one scrolling list, with each event as a header row followed by
 * one row for each of that event's payloads and surveys. onCreate and the swipe-to-refresh
 * listener both read all cached venues from VelridexSettings and hand them to DataAdapter, which
 * flattens them into a single list. Both then call populateView, which chooses between the list
 * and an empty view based on the row count and the opt-in state. While binding, each payload row
 * looks back to its nearest event header and is blanked when that event is paused. Otherwise its
 * status icon reflects the triggered, activated or survey state that VelridexSettings keeps for
 * the item id.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewsDataActivity extends Activity {

    private final static String TAG = "ViewsDataActivity";
    private RecyclerView mRecyclerView;
    private DataAdapter mPayloadAdapter;
    private View mEmptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Event of the row bound most recently; onBindViewHolder writes it for both header and payload
     * rows, so its value follows binding order, not list position.
     */
    private RestVelridexVenue.Event currentEvent;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Each pull builds a new adapter from the cache instead of updating the current one, so venues
     * cached since the screen opened appear; the spinner is stopped before populateView decides
     * whether the list stays visible.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            L.d(TAG,"onRefresh() Refreshing mSwipeRefreshLayout ");
            mRecyclerView.setLayoutManager(new LinearLayoutManager(ViewsDataActivity.this));
            List<RestVelridexVenue> mPayloadList = VelridexSettings.getInstance(ViewsDataActivity.this).getAllCachedVenues(ViewsDataActivity.this.getApplicationContext());
            mPayloadAdapter = new DataAdapter(mPayloadList);
            mRecyclerView.setAdapter(mPayloadAdapter);
            mSwipeRefreshLayout.setRefreshing(false);
            populateView();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentEvent = null;
        setContentView(R.layout.tech_velridex_sdk_activity_data);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mEmptyView = findViewById(R.id.empty_view);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must be set before populateView runs, because populateView decides
        // visibility from the adapter's item count.
        List<RestVelridexVenue> mPayloadList = VelridexSettings.getInstance(getApplicationContext()).getAllCachedVenues(getApplicationContext());

        mPayloadAdapter = new DataAdapter(mPayloadList);
        mRecyclerView.setAdapter(mPayloadAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
        populateView();
    }


    /**
     * The list is shown only when the adapter has at least one row and the user is opted in;
     * otherwise the empty view replaces it and swipe-to-refresh is disabled. The refresh listener
     * is attached only in the visible branch, so pulling does nothing until data and opt-in are
     * both present.
     */
    protected void populateView() {
        if (mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter().getItemCount() > 0 &&
                VelridexSettings.getInstance(this).isOptedIn()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setEnabled(true);
            mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setEnabled(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Holds one flat, mixed list in which RestVelridexVenue.Event objects act as header rows and
     * ModelPayloadItem objects as content rows; the view type of each position comes from the
     * class of its element.
     */
    private class DataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private final int VIEW_TYPE_HEADER=0;
        private final int VIEW_TYPE_PAYLOAD=1;
        private List<Object> mItems;

        /**
         * Flattens venue, then event, then that event's payloads and surveys, in that order. For
         * one venue with one event holding two payloads and one survey, the list is [event,
         * payload, payload, survey], which is four rows. Payloads whose data is null are dropped
         * because convert returns null for them; survey conversion always yields an item.
         */
        DataAdapter(List<RestVelridexVenue> venues) {
            mItems = new ArrayList<>();
            for (RestVelridexVenue venue : venues) {
                List<RestVelridexVenue.Event> events = venue.getEvents();
                for (RestVelridexVenue.Event event : events){
                    //Add Event (as a Header)
                    mItems.add(event);
                    List<RestVelridexPayload> payloads = event.getPayloads();
                    for (RestVelridexPayload payload : payloads) {
                        ModelPayloadItem item = convert(payload.getPayload());
                        //item!=null, if convert ok
                        if (item!=null) mItems.add(item);
                    }
                    List<RestVelridexSurvey> surveys = event.getSurveys();

                    for(RestVelridexSurvey survey : surveys){
                        ModelPayloadItem item = convert(survey);
                        mItems.add(item);
                    }
                }
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The context comes from the first parent and is reused for every later inflation.
            if (mContext == null) {
                mContext = parent.getContext();
            }
            if (viewType == VIEW_TYPE_PAYLOAD) {
                View v;
                v = LayoutInflater.from(mContext).inflate(R.layout.tech_velridex_sdk_list_item_data, parent, false);
                return new ViewHolderPayload(v);
            } else if (viewType == VIEW_TYPE_HEADER) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.tech_velridex_sdk_list_item_data_header, parent, false);
                return new ViewHolderHeader(v);
            } else {
                // Any other view type falls back to the payload layout.
                View v = LayoutInflater.from(mContext).inflate(R.layout.tech_velridex_sdk_list_item_data, parent, false);
                return new ViewHolderPayload(v);
            }
        }

        @Override
        public int getItemViewType(final int position) {
            if (mItems.get(position) instanceof RestVelridexVenue.Event) {
                return VIEW_TYPE_HEADER;
            } else if (mItems.get(position) instanceof ModelPayloadItem) {
                return VIEW_TYPE_PAYLOAD;
            }
            // Elements that are neither an event nor a payload item are treated as headers.
            return VIEW_TYPE_HEADER;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_PAYLOAD:
                    int resImageId;
                    boolean isSurvey=false;
                    ViewHolderPayload vhp = (ViewHolderPayload) holder;
                    ModelPayloadItem item = (ModelPayloadItem) mItems.get(position);
                    RestVelridexPayload.PayloadType type = item.getPayloadType();
                    // Picks the row icon from the payload type. SURVEY also marks the row as a
                    // survey, so the status check below uses the survey state instead of the
                    // triggered flag; unknown types get the message icon.
                    switch(type){
                        case MESSAGE:
                            resImageId=R.drawable.tech_velridex_sdk_ic_message;
                            break;
                        case SILENT:
                            resImageId=R.drawable.tech_velridex_sdk_ic_silent;
                            break;
                        case IMAGE:
                            resImageId=R.drawable.tech_velridex_sdk_ic_image;
                            break;
                        case VIDEO:
                            resImageId=R.drawable.tech_velridex_sdk_ic_video;
                            break;
                        case AUDIO:
                            resImageId=R.drawable.tech_velridex_sdk_ic_audio;
                            break;
                        case SURVEY:
                            isSurvey=true;
                            resImageId=R.drawable.tech_velridex_sdk_ic_survey;
                            break;

                        default: resImageId=R.drawable.tech_velridex_sdk_ic_message;
                    }
                    // The row's own event is the nearest header above it, whatever was bound last.
                    int header = position;
                    while (header > 0 && !(mItems.get(header) instanceof RestVelridexVenue.Event)) header--;
                    // Example: in [event, payload, payload, survey], binding position 3 walks back
                    // through 3, 2 and 1 and stops at the event at 0. The walk always stops at
                    // index 0, which relies on the constructor placing an event first.
                    currentEvent = (RestVelridexVenue.Event) mItems.get(header);
                    // Rows under a paused event stay in the list but are shown blank; the break
                    // skips the message and status setup.
                    if (currentEvent==null || currentEvent.isPaused()) {
                        // A recycled row must not keep another item's content.
                        vhp.image.setImageDrawable(null);
                        vhp.message.setText(null);
                        vhp.status.setImageDrawable(null);
                        break;
                    }

                    String message = item.getMessage();
                    vhp.image.setImageResource(resImageId);
                    vhp.message.setText(message);

                    // The row is marked activated when any one of three checks keyed by the item
                    // id holds: a non-survey payload has been triggered, the item has been
                    // activated, or a survey's state is not idle.
                    if( (!isSurvey && VelridexSettings.getInstance(ViewsDataActivity.this.getApplicationContext()).isPayloadTriggered(ViewsDataActivity.this.getApplicationContext(), item.getId())) ||
                            VelridexSettings.getInstance(ViewsDataActivity.this.getApplicationContext()).isPayloadActivated(ViewsDataActivity.this.getApplicationContext(), item.getId()) ||
                                (isSurvey && VelridexSettings.getInstance(ViewsDataActivity.this.getApplicationContext()).isSurveyStateNotIdle(ViewsDataActivity.this.getApplicationContext(), item.getId()))) {

                        vhp.status.setImageResource(R.drawable.tech_velridex_sdk_payload_activated);
                    } else {
                        vhp.status.setImageResource(R.drawable.tech_velridex_sdk_payload_not_activated);
                    }
                    break;
                case VIEW_TYPE_HEADER:
                    ViewHolderHeader vhh = (ViewHolderHeader) holder;
                    RestVelridexVenue.Event event = (RestVelridexVenue.Event) mItems.get(position);
                    // Binding a header also updates currentEvent; a paused event leaves the title
                    // empty.
                    currentEvent = event;
                    if (currentEvent==null || currentEvent.isPaused()) {
                        vhh.title.setText(null);
                        break;
                    }
                    vhh.title.setText(currentEvent.getName());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }


        class ViewHolderPayload extends RecyclerView.ViewHolder {
            protected TextView message;
            protected ImageView image;
            protected ImageView status;

            protected ViewHolderPayload(View view) {
                super(view);
                message = view.findViewById(R.id.payload_message);
                image = view.findViewById(R.id.payload_image);
                status =view.findViewById(R.id.payload_status);
            }
        }

        class ViewHolderHeader extends RecyclerView.ViewHolder {
            TextView title;

            ViewHolderHeader(View view) {
                super(view);
                title = view.findViewById(R.id.title_campaign);

            }
        }

        /**
         * Copies the id, title, message and URL from the payload's data and stamps the current
         * time. With no data it logs and returns null, and the constructor then skips the payload.
         */
        private ModelPayloadItem convert(RestVelridexPayload.Payload payload) {
            if (payload.getData() != null) {
                int id = payload.getId();
                String message = payload.getData().getMessage();
                String imageUrl = payload.getData().getUrl();
                String title = payload.getData().getTitle();
                Date timestamp = new Date();
                RestVelridexPayload.PayloadType payloadType=payload.getType();
                return new ModelPayloadItem(id, title, message, imageUrl, timestamp, payloadType);
            } else {
                L.e(TAG, "convert: Data is NULL!");
            }
            return null;
        }

        /**
         * The survey name serves as both title and message, with an empty image URL and the SURVEY
         * type.
         */
        private ModelPayloadItem convert (RestVelridexSurvey survey) {
            int id = survey.getId();
            String title  = survey.getName();
            String message = survey.getName();
            String imageUrl = "";
            Date timestamp = new Date();
            RestVelridexPayload.PayloadType payloadType= RestVelridexPayload.PayloadType.SURVEY;
            return new ModelPayloadItem(id, title, message, imageUrl, timestamp, payloadType);
        }


    }
}

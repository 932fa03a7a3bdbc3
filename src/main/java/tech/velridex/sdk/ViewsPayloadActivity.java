/*
 * Lists the payloads and surveys cached in VelridexSettings as one RecyclerView and routes taps to
 * the matching detail screen. initPayloads reads the stored ids, keeps only payloads that are
 * triggered or activated and surveys whose state is not idle, and parses each one's cached JSON
 * with the shared GSON. It converts every kept object into a ModelPayloadItem and hands the list
 * to a new PayloadAdapter. populateView then shows either the list or the empty view. The static
 * helpers add deep-link action labels to other screens' layouts and start payload activation on
 * the server.
 */
package tech.velridex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists stored payloads and surveys. The list is rebuilt from VelridexSettings on create and on every
 * pull-to-refresh.
 */
public class ViewsPayloadActivity extends Activity {
    private static final String TAG = "PayloadFrag";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Looked up once in onCreate. populateView switches between the swipe layout, which holds this
     * list, and mEmptyView.
     */
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Null until the first initPayloads. After that, every rebuild replaces it with a new adapter
     * instead of updating the old one in place.
     */
    private PayloadAdapter mPayloadAdapter;
    private View mEmptyView;

    /**
     * A pull-to-refresh rebuilds the whole list from settings on the main thread, so new or
     * expired items show up without reopening the screen.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            L.d(TAG, "onRefresh() Refreshing mSwipeRefreshLayout ");
            initPayloads();
            // initPayloads runs synchronously, so the rebuild is already done here. Without this
            // call the spinner would keep turning.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    public ViewsPayloadActivity() {
        // Required empty public constructor
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tech_velridex_sdk_activity_payload);

        HelpersValidate.setOrientation(this);

        // These views must be found before initPayloads runs, because populateView touches them
        // right away.
        mSwipeRefreshLayout 		= (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        mEmptyView 				    = findViewById(R.id.empty_view);
        mRecyclerView				= (RecyclerView)findViewById(R.id.recycler_view);

        initPayloads();
    }

    /**
     * Shows the list only when the adapter has at least one item and the user is opted in.
     * Otherwise it shows the empty view, however many items are stored.
     */
    protected void populateView() {

        if (mPayloadAdapter != null && mPayloadAdapter.getItemCount() > 0 && VelridexSettings.getInstance(ViewsPayloadActivity.this).isOptedIn()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // A fresh layout manager is set on every call, replacing the one set by the previous
            // refresh.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.setAdapter(mPayloadAdapter);
            mSwipeRefreshLayout.setEnabled(true);
            // The refresh listener is attached only in this branch. Once the empty view is shown,
            // the swipe layout is gone and pull-to-refresh can't be reached on this screen.
            mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        } else {
            // Show the empty view instead of the list
            mEmptyView.setVisibility(View.VISIBLE);
            // Hiding the swipe layout also hides the RecyclerView inside it.
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Payloads are added before surveys, so every survey row comes after all payload rows. Items
     * that convert to null are dropped rather than shown as blank rows.
     */
    private void initPayloads() {
        List<ModelPayloadItem> payloadList = new ArrayList<>();
        // The ids are stored as strings and are parsed to ints in getPayloadsFromSettings.
        List<String> payloadIds = VelridexSettings.getInstance(getApplicationContext()).getSavedPayloadJsonIds(getApplicationContext());
        L.d(TAG, "OnResume() Populating Payloads w/ ids " + payloadIds);

        List<RestVelridexPayload> velridexPayloads = getPayloadsFromSettings(payloadIds);
        int velridexCount = velridexPayloads.size();

        for (int i = 0; i < velridexCount; i++) {
            RestVelridexPayload velridexPayload = velridexPayloads.get(i);
            ModelPayloadItem payloadItem = convert(velridexPayload);
            // convert returns null when the payload has no data block.
            if (payloadItem != null) {
                payloadList.add(payloadItem);
            }
        }

        List<String> surveyIds = VelridexSettings.getInstance(getApplicationContext()).getSavedSurveyJsonIds(getApplicationContext());
        L.d(TAG, "OnResume() Populating Surveys w/ ids " + surveyIds);

        List<RestVelridexSurvey> velridexSurveys = getSurveysFromSettings(surveyIds);
        int surveyCount = velridexSurveys.size();

        for (int i = 0; i < surveyCount; i++) {
            RestVelridexSurvey velridexSurvey = velridexSurveys.get(i);
            ModelPayloadItem payloadItem = convert(velridexSurvey);
            if (payloadItem != null) {
                payloadList.add(payloadItem);
            }
        }

        // The new adapter takes this list by reference. populateView then decides whether it is
        // shown.
        mPayloadAdapter = new PayloadAdapter(payloadList);
        populateView();
    }

    /**
     * Shortcut for non-survey payloads: it passes isSurvey as false.
     */
    public static void addActionToView(final Context context, String displayLabel, final String ctaDeepLink, LinearLayoutCompat layout, boolean visible,final int payloadId){
        addActionToView(context, displayLabel, ctaDeepLink, layout, visible, payloadId, false);
    }

    /**
     * Builds one tappable label in the given layout for a call-to-action. When visible is false,
     * it hides the whole layout, including any children it already has, instead of only skipping
     * the label.
     */
    public static void addActionToView(final Context context, String displayLabel, final String ctaDeepLink, LinearLayoutCompat layout, boolean visible,final int payloadId, final boolean isSurvey){

        if(visible) {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // setWidth takes pixels, so this width stays fixed whatever the screen density.
            tv.setWidth(950);
            tv.setTextColor(0xFF0000EE);
            tv.setText(displayLabel);
            tv.setPadding(10, 10, 10, 10);
            // The size is in sp, so it scales with the user's font-size setting.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            layout.addView(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured link, id and survey flag are sent only when the label is
                    // tapped, not when it is added.
                    addActions(context,ctaDeepLink,payloadId, isSurvey);
                }
            });
        } else {

            layout.setVisibility(View.GONE);

        }

    }

    /**
     * Sends the call-to-action to ActionReceiver as a broadcast. The link goes both as an extra
     * and as the intent data URI, and the id and survey flag travel with it. An empty link sends
     * nothing.
     */
    private static void addActions(Context context, String deepLink, int id, boolean isSurvey) {
        if (!deepLink.isEmpty()) {
            Intent intent = new Intent(context, ActionReceiver.class);
            intent.putExtra("CTA_DEEP_LINK", deepLink);
            intent.putExtra("PAYLOAD_ID",id);
            intent.putExtra("PAYLOAD_TYPE",isSurvey);
            intent.setData(Uri.parse(deepLink));
            context.sendBroadcast(intent);
        }
    }

    /**
     * Takes the title from the payload's name and the message, URL and call-to-action fields from
     * its data block. It returns null when that block is missing. The date is when this method
     * runs, so after every refresh the row shows the current time, not a stored one.
     */
    private ModelPayloadItem convert(RestVelridexPayload velridexPayload) {

        if (velridexPayload.getPayload().getData() != null) {
            int messageId = velridexPayload.getPayload().getId();
            String message = velridexPayload.getPayload().getData().getMessage();
            String url = velridexPayload.getPayload().getData().getUrl();
            String messageTitle = velridexPayload.getName();
            Date date = new Date();
            RestVelridexPayload.PayloadType payloadType = velridexPayload.getPayload().getType();

            ModelPayloadItem item = new ModelPayloadItem(messageId, message, messageTitle, url, date, payloadType);
            item.setCtaDeepLink(velridexPayload.getPayload().getData().getCtaDeepLink());
            item.setCtaLabel(velridexPayload.getPayload().getData().getCtaLabel());

            return item;
        } else {
            L.e(TAG, "convert: Data is NULL!");
            return null;
        }
    }

    /**
     * Surveys have no message text or URL, so the survey name is used as both message and title
     * and the URL is empty. The type is always SURVEY, which also drives row layout and click
     * routing. Only surveys carry a closing message.
     */
    private ModelPayloadItem convert(RestVelridexSurvey velridexSurvey) {

        int messageId = velridexSurvey.getId();
        String message = velridexSurvey.getName();
        String messageTitle = velridexSurvey.getName();
        String url = "";
        Date date = new Date();
        RestVelridexPayload.PayloadType payloadType = RestVelridexPayload.PayloadType.SURVEY;

        ModelPayloadItem item = new ModelPayloadItem(messageId, message, messageTitle, url, date, payloadType);
        item.setCtaDeepLink(velridexSurvey.getCtaDeepLink());
        item.setCtaLabel(velridexSurvey.getCtaLabel());
        item.setClosingMessage(velridexSurvey.getClosingMessage());
        return item;

    }

    /**
     * An id that fails to parse keeps the value 0, and the > 0 check drops it along with negative
     * ids. For example, ["12", "abc", "-3"] checks only 12, and "abc" also logs an error. Each
     * valid id is kept only if settings mark that payload as triggered or activated.
     */
    private List<RestVelridexPayload> getPayloadsFromSettings(List<String> payloadJsonIds) {

        int payloadCount = payloadJsonIds.size();
        List<RestVelridexPayload> velridexPayloads = new ArrayList<>();

        for (int i = 0; i < payloadCount; i++) {
            int payloadID = 0;
            try {
                String payloadIdString = payloadJsonIds.get(i);
                payloadID = Integer.parseInt(payloadIdString);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                L.e(TAG, "onCreate: Problem when trying to parse Payload ID!");
            }

            if (payloadID > 0) {
                if (VelridexSettings.getInstance(getApplicationContext()).isPayloadTriggered(getApplicationContext(), payloadID) ||
                        VelridexSettings.getInstance(getApplicationContext()).isPayloadActivated(getApplicationContext(), payloadID)) {
                    // Loads the cached JSON for just this id. Ids that aren't kept are never
                    // parsed.
                    RestVelridexPayload velridexPayload = getPayloadFromSettings(payloadID);
                    velridexPayloads.add(velridexPayload);
                }
            }


        }
        return velridexPayloads;
    }

    /**
     * Same parse-and-filter rules as getPayloadsFromSettings. The test here is the survey's state:
     * only surveys that are not idle are kept.
     */
    private List<RestVelridexSurvey> getSurveysFromSettings(List<String> surveyJsonIds) {

        int surveyCount = surveyJsonIds.size();
        List<RestVelridexSurvey> velridexSurveys = new ArrayList<>();

        for (int i = 0; i < surveyCount; i++) {
            int surveyID = 0;
            try {
                String surveyIdString = surveyJsonIds.get(i);
                surveyID = Integer.parseInt(surveyIdString);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                L.e(TAG, "onCreate: Problem when trying to parse Survey ID!");
            }

            if (surveyID > 0) {
                if (VelridexSettings.getInstance(getApplicationContext()).isSurveyStateNotIdle(getApplicationContext(), surveyID)) {
                    RestVelridexSurvey velridexSurvey = getSurveyFromSettings(surveyID);
                    velridexSurveys.add(velridexSurvey);
                }
            }


        }
        return velridexSurveys;
    }

    /**
     * Parses the cached JSON string with the shared GSON instance from
     * RestVelridexRetrofitController.
     */
    private RestVelridexPayload getPayloadFromSettings(int payloadID) {
        String payloadJson = VelridexSettings.getInstance(getApplicationContext()).getCachedPayloadJson(getApplicationContext(), payloadID);
        RestVelridexPayload velridexPayload = RestVelridexRetrofitController.GSON.fromJson(payloadJson, RestVelridexPayload.class);
        return velridexPayload;
    }

    private RestVelridexSurvey getSurveyFromSettings(int surveyID) {
        String surveyJson = VelridexSettings.getInstance(getApplicationContext()).getCachedSurveyJson(getApplicationContext(), surveyID);
        RestVelridexSurvey velridexSurvey = RestVelridexRetrofitController.GSON.fromJson(surveyJson, RestVelridexSurvey.class);
        return velridexSurvey;
    }

    /**
     * Stamps the current time as the activation time and sends the request through VelridexSdk. On
     * success, ActivatePayloadCallback records the id as activated in settings, which lets
     * getPayloadsFromSettings list the payload even if it was never triggered.
     */
    public static void activatePayLoad(Context context,final int payloadId) {
        RestVelridexActivatePayload activatePayload = new RestVelridexActivatePayload();
        activatePayload.setActivationTime(new Date());
        VelridexSdk.activatePayload(payloadId, activatePayload, new ActivatePayloadCallback(context, payloadId));
    }

    /**
     * Recycler view adapter for showing the payloads
     */
    class PayloadAdapter extends RecyclerView.Adapter<PayloadAdapter.PayloadViewHolder> {

        /**
         * Taken from the first parent passed to onCreateViewHolder and reused to inflate every
         * later row.
         */
        private Context mContext;

        /**
         * The same list that initPayloads built. Clicks and binding both index into it by adapter
         * position.
         */
        private List<ModelPayloadItem> mPayloads;

        PayloadAdapter(List<ModelPayloadItem> payloadList) {
            mPayloads = payloadList;
        }

        @Override
        public ViewsPayloadActivity.PayloadAdapter.PayloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The view type passed in is a layout resource id chosen by getItemViewType, so it can
            // be inflated directly.
            if (mContext == null) {
                mContext = parent.getContext();
            }

            // The view type is the layout resource id
            View contactView = LayoutInflater.from(mContext).inflate(viewType, parent, false);
            // return holder
            return new PayloadViewHolder(contactView);

        }

        /**
         * Determine the layout for each payload based on its type
         */
        @Override
        public int getItemViewType(int position) {
            // Returns a row layout id instead of a small constant, so each PayloadType gets its
            // own layout and onCreateViewHolder can inflate that id as is.
            ModelPayloadItem item = mPayloads.get(position);
            if (item != null) {
                switch (item.getPayloadType()) {
                    case MESSAGE:
                        return R.layout.tech_velridex_sdk_list_item_message;
                    case SILENT:
                        return R.layout.tech_velridex_sdk_list_item_silent;
                    case IMAGE:
                        return R.layout.tech_velridex_sdk_list_item_image;
                    case VIDEO:
                        return R.layout.tech_velridex_sdk_list_item_video;
                    case AUDIO:
                        return R.layout.tech_velridex_sdk_list_item_audio;
                    case SURVEY:
                        return R.layout.tech_velridex_sdk_list_item_survey;
                }
            }
            // Reached only for a null item or a type not listed above.
            return 0;
        }

        /**
         * Populate each payload row with its title and activation date
         */
        @Override
        public void onBindViewHolder(PayloadViewHolder holder, int position) {
            // Each row shows the title plus the date in dd/MM/yyyy form, a comma, and a relative
            // span measured from now. Since convert stamps the current time, right after a refresh
            // the relative part reads as about now.
            ModelPayloadItem payload = mPayloads.get(position);

            String messageTitle = payload.getTitle();
            boolean isSilent = payload.getPayloadType().equals(RestVelridexPayload.PayloadType.SILENT);
            
            Date activationTime = payload.getActivationTime();

            CharSequence prettyTime = DateUtils.getRelativeTimeSpanString(ViewsPayloadActivity.this, activationTime.getTime());
            // A new formatter is made on every bind and uses the device's default locale. MM is
            // the month and dd the day.
            String timeStamp = new SimpleDateFormat("dd/MM/yyyy").format(activationTime);
            holder.mMessageTextView.setText(messageTitle);
            holder.mDateTextView.setText(timeStamp + ", " + prettyTime);
        }

        @Override
        public int getItemCount() {
            return mPayloads.size();
        }

        /**
         * View holder for each payload
         */
        class PayloadViewHolder extends RecyclerView.ViewHolder {
            /**
             * Every row layout must have both message_text_view and date_text_view, because
             * onBindViewHolder sets text on both.
             */
            TextView mMessageTextView;
            TextView mDateTextView;

            PayloadViewHolder(View itemView) {
                super(itemView);

                mMessageTextView = (TextView) itemView.findViewById(R.id.message_text_view);
                mDateTextView = (TextView) itemView.findViewById(R.id.date_text_view);

                // One listener per holder. It reads the row's position at tap time, so a recycled
                // holder opens whichever item it is bound to now.
                itemView.setOnClickListener(mOnPayloadClickListener);

            }

            private View.OnClickListener mOnPayloadClickListener = new View.OnClickListener() {
                /**
                 * Opens the screen matching the type of the clicked payload
                 */
                @Override
                public void onClick(final View v) {

                    // The position is read when the tap happens, not when the row was bound, so it
                    // matches the current list.
                    int adapterPosition = PayloadViewHolder.this.getAdapterPosition();
                    ModelPayloadItem payloadItem = mPayloads.get(adapterPosition);
                    int payloadID = payloadItem.getId();
                    String closingMessage = payloadItem.getClosingMessage();
                    String ctaLabel = payloadItem.getCtaLabel();
                    String ctaDeepLink = payloadItem.getCtaDeepLink();
                    // An action is built only when the item has a deep link. The label may still
                    // be null.
                    PayloadAction payloadAction = null;
                    if (ctaDeepLink != null) {
                        payloadAction = new PayloadAction();
                        payloadAction.setCtaLabel(ctaLabel);
                        payloadAction.setCtaDeepLink(ctaDeepLink);
                    }
                    String payloadMesage = payloadItem != null ? payloadItem.getMessage() : "";
                    String messageTitle = payloadItem != null ? payloadItem.getTitle() : "";

                    // Each type opens its own screen with the extras that screen is given. A type
                    // that fails its content check only logs an error and opens nothing.
                    switch (payloadItem.getPayloadType()) {
                        case MESSAGE:
                            // A message needs non-empty text to open.
                            if (!TextUtils.isEmpty(payloadMesage)) {
                                Intent intent = new Intent(ViewsPayloadActivity.this, ViewsMessagePayloadActivity.class);
                                intent.putExtra("payload_id",payloadID);
                                intent.putExtra("message", payloadMesage);
                                intent.putExtra("title", messageTitle);
                                addActions(payloadAction, intent);
                                ViewsPayloadActivity.this.startActivity(intent);
                            } else {
                                L.e(TAG, "Message is Empty!");
                            }
                            break;
                        case SILENT:
                            // Silent payloads have nothing to show, so a tap only shows a toast.
                            Toast.makeText(ViewsPayloadActivity.this, "This is a Silent Message.", Toast.LENGTH_SHORT).show();
                            break;
                        case IMAGE:
                            String imageUrl = payloadItem.getUrl();
                            // An image needs a URL. The message and title are passed even when
                            // empty.
                            if (!TextUtils.isEmpty(imageUrl)) {
                                Intent intent = new Intent(ViewsPayloadActivity.this, ViewsImagePayloadActivity.class);
                                intent.putExtra("payload_id",payloadID);
                                intent.putExtra("image_url", imageUrl);
                                intent.putExtra("message", payloadMesage);
                                intent.putExtra("title", messageTitle);
                                addActions(payloadAction, intent);
                                ViewsPayloadActivity.this.startActivity(intent);
                            } else {
                                L.e(TAG, "Image URL is Empty!");
                            }
                            break;
                        case VIDEO:
                            String videoUrl = payloadItem.getUrl();
                            if (!TextUtils.isEmpty(videoUrl)) {
                                int videoUrlLength = videoUrl.length();
                                Intent intent;
                                intent = new Intent(ViewsPayloadActivity.this, ViewsVideoPayloadActivity.class);

                                // The check ignores case and looks only at the last three
                                // characters, with no dot. For example, "clip.MOV" lowercases to
                                // "clip.mov" and opens ViewsCustomVideoPayloadActivity, while
                                // other video URLs open ViewsVideoPayloadActivity.
                                if(videoUrl.toLowerCase().endsWith("mp4")|| videoUrl.toLowerCase().endsWith("mov")) {
                                    // The URL must end in one of the two three-letter suffixes to
                                    // get here, so it is at least three characters long and this
                                    // substring is in range.
                                    L.e(TAG, "Video URL is type of video upload:    " + videoUrl.substring(videoUrlLength - 3,videoUrlLength));
                                    intent = new Intent(ViewsPayloadActivity.this, ViewsCustomVideoPayloadActivity.class);
                                }
                                intent.putExtra("payload_id",payloadID);
                                intent.putExtra("video_url", videoUrl);
                                intent.putExtra("message", payloadMesage);
                                intent.putExtra("title", messageTitle);
                                addActions(payloadAction, intent);
                                // Starts a copy of the intent, which carries the same target and
                                // extras.
                                ViewsPayloadActivity.this.startActivity(new Intent(intent));
                            } else {
                                L.e(TAG, "Video URL is Empty!");
                            }
                            break;
                        case AUDIO:
                            String audioUrl = payloadItem.getUrl();
                            // Audio needs both a URL and a message. A missing one is logged with a
                            // single combined error.
                            if (!TextUtils.isEmpty(audioUrl) && !TextUtils.isEmpty(payloadMesage)) {
                                Intent intent = new Intent(ViewsPayloadActivity.this, ViewsAudioPayloadActivity.class);
                                intent.putExtra("payload_id",payloadID);
                                intent.putExtra("audio_url", audioUrl);
                                intent.putExtra("message", payloadMesage);
                                intent.putExtra("title", messageTitle);
                                addActions(payloadAction, intent);
                                ViewsPayloadActivity.this.startActivity(intent);
                            } else {
                                L.e(TAG, "Audio URL or name is Empty!");
                            }
                            break;
                        case SURVEY:
                            // A survey that has already been posted opens its results. Otherwise
                            // the survey itself opens. There is no content check, so a tap always
                            // starts one of the two screens.
                            Intent intent = VelridexSettings.getInstance(ViewsPayloadActivity.this.getApplicationContext()).isSurveyPosted(ViewsPayloadActivity.this.getApplicationContext(), payloadID) ?
                                    new Intent(ViewsPayloadActivity.this, ViewsSurveyResultActivity.class) :
                                    new Intent(ViewsPayloadActivity.this, ViewsSurveyActivity.class);
                            intent.putExtra("SurveyId",payloadID);
                            intent.putExtra("closingMessage",closingMessage);
                            addActions(payloadAction, intent);
                            ViewsPayloadActivity.this.startActivity(intent);
                            break;
                    }
                }
            };
            /**
             * Adds the deep link and label extras only when an action exists and its link is not
             * empty. Otherwise the intent is left as it was.
             */
            private void addActions(PayloadAction payloadAction, Intent intent) {
                if (payloadAction != null && !payloadAction.getCtaDeepLink().isEmpty()) {
                    intent.putExtra("CTA_DEEP_LINK", payloadAction.getCtaDeepLink());
                    intent.putExtra("CTA_DEEP_LABEL", payloadAction.getCtaLabel());
                }
            }
        }
    }

}

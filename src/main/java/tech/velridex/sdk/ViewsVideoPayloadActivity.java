/*
 * Shows a YouTube video with a title, a message and an optional call-to-action in a dialog-themed
 * activity. It checks the required extras and throws InvalidParameterException if any is missing.
 * It strips the watch-link prefix, extracts the video id and initializes the player with an API
 * key from the app's manifest meta-data; the success callback then cues the video. Payload
 * activation and the action view are delegated to ViewsPayloadActivity helpers.
 */
package tech.velridex.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.security.InvalidParameterException;

public class ViewsVideoPayloadActivity extends YouTubeBaseActivity implements
    YouTubePlayer.OnInitializedListener {

  private static final String TAG = "VideoPayload";

  private ProgressBar mProgressBar;

  /**
   * Set in onCreate before the player is initialized and read in onInitializationSuccess.
   */
  private String VIDEO_ID;

  protected static final String PAYLOAD_ID = "payload_id";
  protected static final String VIDEO_URL = "video_url";

  private static final String YOU_TUBE_WATCH_LINK = "https://www.youtube.com/watch?v=";
  /**
   * True only when both the action label and the link are non-empty.
   */
  private boolean hasAction = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Platform dialog theme, except on API 26 where the SDK's own dialog theme is used
    int dialogTheme = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
      dialogTheme = R.style.tech_velridex_sdk_AppTheme_Dialog;
    }

    HelpersValidate.setOrientation(this);
    // The theme is set before super.onCreate so it applies to the window being created.
    this.setTheme(dialogTheme);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tech_velridex_sdk_activity_video_payload);

    mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

    YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.player_view);

    youTubePlayerView.setBackground(new ColorDrawable(Color.TRANSPARENT));

    int payloadId = getIntent().getIntExtra(PAYLOAD_ID, -1);

    // The -1 default makes a missing payload id fail this check.
    if (payloadId < 0) {
      throw new InvalidParameterException("PAYLOAD_ID int EXTRA is required!");
    }

    final String message = getIntent().getStringExtra("message");

    if (TextUtils.isEmpty(message)) {
      throw new InvalidParameterException("MESSAGE String EXTRA is required!");
    }

    final String title = getIntent().getStringExtra("title");

    if (TextUtils.isEmpty(title)) {
      throw new InvalidParameterException("TITLE String EXTRA is required!");
    }

    final String actionLabel = getIntent().getStringExtra("CTA_DEEP_LABEL");
    final String actionUrl = getIntent().getStringExtra("CTA_DEEP_LINK");

    if (!TextUtils.isEmpty(actionLabel) && !TextUtils.isEmpty(actionUrl)) {
      hasAction = true;
    }

    TextView textView = (TextView) findViewById(R.id.text_view);
    textView.setText(message);

    TextView titleView = findViewById(R.id.title_view);
    titleView.setText(title);

    String youTubeUrl = getIntent().getStringExtra(VIDEO_URL);

    if (TextUtils.isEmpty(youTubeUrl)) {
      throw new InvalidParameterException("VIDEO_URL String EXTRA is required!");
    }

    if (youTubeUrl.contains(YOU_TUBE_WATCH_LINK)) {
      youTubeUrl = youTubeUrl.replace(YOU_TUBE_WATCH_LINK, "");
    }

    final String videoId = new HelpersYouTubeHelper().extractVideoIdFromUrl(youTubeUrl);
    VIDEO_ID = videoId;
    try {
      ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
          PackageManager.GET_META_DATA);

      // The key is read from the manifest meta-data, and the outcome arrives in one of the two
      // callbacks below.
      youTubePlayerView.initialize(
          ai.metaData.getString("com.google.android.geo.API_KEY"), this);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    ViewsPayloadActivity.activatePayLoad(this, payloadId);

    LinearLayoutCompat inAppActionView =
        (LinearLayoutCompat) findViewById(R.id.video_view_linear_layout);

    // hasAction is passed along with the label and link so the helper can decide whether to show
    // the action.
    ViewsPayloadActivity.addActionToView(this, actionLabel, actionUrl, inAppActionView, hasAction, payloadId);
  }

  @Override public void onInitializationFailure(YouTubePlayer.Provider provider,
      YouTubeInitializationResult youTubeInitializationResult) {
    // Hides the spinner and shows a cancelable error alert. The activity itself stays open.
    mProgressBar.setVisibility(View.GONE);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.tech_velridex_sdk_something_went_wrong);
    builder.setCancelable(true);
    builder.show();
  }

  @Override
  public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer,
      boolean b) {
    mProgressBar.setVisibility(View.GONE);

    // The flag is true when the player was restored. The video is cued only on a fresh start,
    // which loads it without playing.
    if (!b) {
      youTubePlayer.cueVideo(VIDEO_ID);
    }
  }
}

/*
 * Shows a video payload in a dialog-themed activity and plays the VIDEO_URL extra through
 * CustomMediaPlayer in the player view. In portrait it also validates and shows the title and
 * message and adds the optional call-to-action. In landscape or on a square display, only the
 * video is set up. The player is given its source, prepared with the progress bar and started in
 * onCreate, and stopped in onDestroy.
 */
package tech.velridex.sdk;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.exoplayer2.ui.PlayerView;

import java.security.InvalidParameterException;

import tech.velridex.sdk.exofullscreen.CustomMediaPlayer;

public class ViewsCustomVideoPayloadActivity extends AppCompatActivity {

    private static final String TAG = "VideoPayload";

    protected static final String PAYLOAD_ID = "payload_id";

    public static final String VIDEO_URL = "video_url";
    private CustomMediaPlayer player;
    private PlayerView videoView;
    private String videoId;
    private boolean hasAction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int style;
        // Android 8.0 uses the SDK's own dialog theme, other versions a framework dialog theme
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
             style = R.style.tech_velridex_sdk_AppTheme_Dialog;
        } else {
            style = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
        }
        HelpersValidate.setOrientation(this);
        // The theme must be applied before super.onCreate and setContentView, because views are
        // inflated with whatever theme is active at that point.
        setTheme(style);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tech_velridex_sdk_activity_custom_video_upload_payload);
        // Orientation comes from the display's pixel size, not the configuration, and only
        // portrait reads and checks the payload id, message, title and action extras.
        if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // validate params
            int payloadId = getIntent().getIntExtra(PAYLOAD_ID, -1);
            if (payloadId < 0) {
                throw new InvalidParameterException("PAYLOAD_ID int EXTRA is required!");
            }

            // validate params
            String text = getIntent().getStringExtra("message");

            if (TextUtils.isEmpty(text)) {
                throw new InvalidParameterException("MESSAGE String EXTRA is required!");
            }

            // validate params
            String title = getIntent().getStringExtra("title");

            if (TextUtils.isEmpty(title)) {
                throw new InvalidParameterException("TITLE String EXTRA is required!");
            }

            // now figure out if there's an action included

            // the action extras are optional and not validated
            String ctaLabel = getIntent().getStringExtra("CTA_DEEP_LABEL");
            String ctaDeepLink = getIntent().getStringExtra("CTA_DEEP_LINK");

            if (!TextUtils.isEmpty(ctaLabel) && !TextUtils.isEmpty(ctaDeepLink)) {
                hasAction = true;
            }
            // set up views
            ((TextView) findViewById(R.id.text_view)).setText(text);
            ((TextView) findViewById(R.id.title_view)).setText(title);
            ViewsPayloadActivity.addActionToView(this, ctaLabel, ctaDeepLink,
                    (LinearLayoutCompat) findViewById(R.id.video_view_upload_linear_layout), hasAction, payloadId);
        }

        // video source
        videoId = getIntent().getStringExtra(VIDEO_URL);
        // Checked in every orientation, unlike the extras above, since the player always needs a
        // source.
        if (TextUtils.isEmpty(videoId)) {
            throw new InvalidParameterException("VIDEO_URL String EXTRA is required!");
        }
        videoView = (PlayerView) findViewById(R.id.player_view);

        // Source, preparation with the progress bar and start all happen here in onCreate; no
        // other lifecycle method touches the player until onDestroy.
        player = new CustomMediaPlayer(this, videoView);
        player.setSource(videoId);
        player.preparePlayer((ProgressBar) findViewById(R.id.progress_bar));
        player.startPlayer();
    }

    /**
     * Compares width and height in pixels: 1080 by 1920 gives portrait, 1920 by 1080 gives
     * landscape, and equal sides give ORIENTATION_SQUARE.
     */
    private int getScreenOrientation() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // square screens get their own value
        if ((width == height)) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (width < height) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        return orientation;
    }

    @Override
    public void onDestroy() {
        // The player is null if onCreate threw before creating it.
        if (player != null) {
            player.stopPlayer();
        }
        super.onDestroy();
    }

}

/*
 * Plays a video from a required URL extra in a dialog-themed screen, shows a title and message in
 * portrait, and lets the user move the player into a fullscreen dialog and back. onCreate checks
 * the extras and restores the saved resume point and fullscreen flag. onResume wires the view,
 * fullscreen dialog and button once, then builds a new player on every resume through
 * initExoPlayer. onPause records the window and position and releases that player, so each pause
 * and resume rebuilds playback from the saved point. The fullscreen flag, the dialog and the
 * view's current parent are shared state that the open and close methods keep in step.
 */
package tech.velridex.sdk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.security.InvalidParameterException;

public class XViewsCustomVideoPayloadActivity extends AppCompatActivity {

    private static final String TAG = "VideoPayload";
    /**
     * Built once in onResume from the URL extra and reused by every player that initExoPlayer
     * creates.
     */
    private MediaSource videoSource;
    /**
     * Holds the VIDEO_URL extra, which onResume parses into a Uri; onCreate throws if it is empty.
     */
    private String videoId;
    /**
     * Only setupVideoView assigns this field; the player from initExoPlayer is a local reached
     * through videoView, and onPause releases that one.
     */
    private SimpleExoPlayer player;
    private final String STATE_RESUME_WINDOW = "resumeWindow";
    private final String STATE_RESUME_POSITION = "resumePosition";
    private final String STATE_PLAYER_FULLSCREEN = "playerFullscreen";
    private MediaController ctlr;
    private PlayerView videoView;
    private Dialog mFullScreenDialog;
    /**
     * Registered on the decor view by initUiFlags; its callback reacts to nothing.
     */
    private FullScreenListener fullScreenListener = new FullScreenListener();
    private ProgressBar mProgressBar;
    /**
     * Defaults to 0 when there is no saved state, which is not C.INDEX_UNSET (-1), so the first
     * player seeks to window 0 at position 0.
     */
    private int mResumeWindow;
    private long mResumePosition;
    /**
     * Set only in portrait, and only when both CTA extras are non-empty.
     */
    private boolean hasAction = false;
    /**
     * Toggled by the fullscreen open and close methods and saved across recreation, so onResume
     * can reopen the dialog.
     */
    private boolean mExoPlayerFullscreen = false;

    private String VIDEO_ID;
    public static final String VIDEO_URL = "video_url";
    protected static final String PAYLOAD_ID = "payload_id";

    private ProgressDialog bar;
    private ImageView mFullScreenIcon;
    private FrameLayout mFullScreenButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView build the window's
        // views; API 26 alone gets the SDK's own dialog theme.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
            this.setTheme(R.style.tech_velridex_sdk_AppTheme_Dialog);
        }else {
            this.setTheme(android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        // The resume point and the fullscreen flag saved in onSaveInstanceState come back here.
        if (savedInstanceState != null) {
            mResumeWindow = savedInstanceState.getInt(STATE_RESUME_WINDOW);
            mResumePosition = savedInstanceState.getLong(STATE_RESUME_POSITION);
            mExoPlayerFullscreen = savedInstanceState.getBoolean(STATE_PLAYER_FULLSCREEN);
        }
        setContentView(R.layout.tech_velridex_sdk_activity_custom_video_upload_payload);
        // The payload id, message and title are checked and bound only in portrait. In other
        // orientations these extras are neither required nor shown.
        int screenOrientation = getScreenOrientation();
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int payloadID = getIntent().getIntExtra(PAYLOAD_ID, -1);
            // -1 is the default when the extra is absent, so a missing or negative id throws and
            // the activity fails to start.
            if (payloadID < 0) {
                throw new InvalidParameterException("PAYLOAD_ID int EXTRA is required!");
            }
            String message = getIntent().getStringExtra("message");
            if (TextUtils.isEmpty(message)) {
                throw new InvalidParameterException("MESSAGE String EXTRA is required!");
            }
            String title = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(title)) {
                throw new InvalidParameterException("TITLE String EXTRA is required!");
            }
            String ctaText = getIntent().getStringExtra("CTA_DEEP_LABEL");
            String ctaLink = getIntent().getStringExtra("CTA_DEEP_LINK");
            // One of label or link without the other leaves hasAction false.
            if (!TextUtils.isEmpty(ctaText) && !TextUtils.isEmpty(ctaLink)) {
                hasAction = true;
            }

            TextView textView = (TextView) findViewById(R.id.text_view);
            textView.setText(message);
            textView = (TextView) findViewById(R.id.title_view);
            textView.setText(title);
        }

        // Required in every orientation, unlike the extras above, so a landscape start that
        // carries only this extra succeeds.
        videoId = getIntent().getStringExtra(VIDEO_URL);
        if (TextUtils.isEmpty(videoId)) {
            throw new InvalidParameterException("VIDEO_URL String EXTRA is required!");
        }

        mProgressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds a default player and a progressive source from videoPath, then seeks and starts it as
     * initExoPlayer does; unlike initExoPlayer, it keeps the player in the field that onDestroy
     * releases.
     */
    private void setupVideoView(String videoPath, Context context) {
        player = new SimpleExoPlayer.Builder(context).build();
        videoView.setPlayer(player);
        Uri videoUrl = Uri.parse(videoPath);

        String userAgent = Util.getUserAgent(this, getApplicationContext().getApplicationInfo().packageName);
        DefaultDataSourceFactory source = new DefaultDataSourceFactory(context, userAgent);
        videoSource = new ProgressiveMediaSource.Factory(source).createMediaSource(videoUrl);

        // With C.INDEX_UNSET at -1 and a fresh start at window 0, this is true and the seek goes
        // to the start.
        boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            videoView.getPlayer().seekTo(mResumeWindow, mResumePosition);
        }
        // resetPosition is false, so the seek above is kept.
        player.prepare(videoSource, false, false);
        player.setPlayWhenReady(true);
    }

    private void initExoPlayer() {
        // Buffers between 15 s and 50 s of media, starts playback once 2.5 s are buffered, and
        // needs 5 s after a rebuffer before playing again.
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15 * 1000,
                        50 * 1000,
                        2500,
                        5000)
                .createDefaultLoadControl();
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        // This local shadows the player field; videoView holds the instance, and onPause releases
        // it through videoView.getPlayer().
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        videoView.setPlayer(player);

        boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
        // The seek comes before prepare so playback starts where onPause left off; on a first
        // start that is window 0, position 0.
        if (haveResumePosition) {
            videoView.getPlayer().seekTo(mResumeWindow, mResumePosition);
        }
        // Prepared without resetting the position, so the seek above is where playback resumes.
        player.prepare(videoSource, false, false);
        videoView.getPlayer().setPlayWhenReady(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view, fullscreen controls and media source are set up only on the first resume;
        // later resumes reuse them with a new player.
        if (videoView == null) {
            videoView = (PlayerView) findViewById(R.id.player_view);

            initFullscreenDialog();
            initFullscreenButton();

            String userAgent = Util.getUserAgent(this, getApplicationContext().getApplicationInfo().packageName);
            // The null listener means no transfer events are reported, and true allows redirects
            // that switch between http and https.
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null,
                    DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                    DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                    true);
            DefaultDataSourceFactory source = new DefaultDataSourceFactory(this, null, httpDataSourceFactory);
            Uri videoUrl = Uri.parse(videoId);
            videoSource = new ProgressiveMediaSource.Factory(source).createMediaSource(videoUrl);
        }
        // Runs on every resume because onPause released the previous player.
        initExoPlayer();

        // Restores fullscreen after a pause or a recreation; the view is first detached from its
        // current parent, since a view can belong to only one parent.
        if (mExoPlayerFullscreen) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
            mFullScreenDialog.addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_exit_white));
            mFullScreenDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is read before release, because a released player can no longer report it.
        if (videoView != null && videoView.getPlayer() != null) {
            mResumeWindow = videoView.getPlayer().getCurrentWindowIndex();
            // Math.max turns a negative position into 0, so the later seek never gets a value
            // below zero.
            mResumePosition = Math.max(0, videoView.getPlayer().getContentPosition());
            videoView.getPlayer().release();
        }

        // The dialog is hidden, but mExoPlayerFullscreen stays set, so onResume shows it again.
        if (mFullScreenDialog != null)
            mFullScreenDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These are the keys onCreate reads back; the fields hold what onPause last recorded.
        outState.putInt(STATE_RESUME_WINDOW, mResumeWindow);
        outState.putLong(STATE_RESUME_POSITION, mResumePosition);
        outState.putBoolean(STATE_PLAYER_FULLSCREEN, mExoPlayerFullscreen);

        super.onSaveInstanceState(outState);
    }

    // Returns the current screen orientation as a Configuration constant.
    // getResources().getDisplayMetrics() returns a struct that contains the screen information.
    // Equal width and height is square; width less than height is portrait, otherwise landscape.
    private int getScreenOrientation() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;
        // For example, 1080 by 1920 pixels gives portrait and 1920 by 1080 gives landscape.
        if (width == height) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if ((width < height)) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only a player that setupVideoView created; the one from initExoPlayer was
        // already released in onPause.
        if (player != null) {
            player.release();
        }
        // Sets the decor view's system UI flags to 0, which clears them all.
        exitFullscreen();
    }

    /**
     * Activates full screen mode
     */
    private void goFullscreen() {
        setUiFlags(true);
    }

    /**
     * Cancels full screen mode
     */
    private void exitFullscreen() {
        setUiFlags(false);
    }

    /**
     * Initializes the layout flags used for full screen mode
     */
    private void initUiFlags() {
        // Stays 0 below API 16, so older devices get no layout flags but still get the listener.
        int uiFlags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These flags only let content lay out behind the status and navigation bars; the bars
            // stay visible until getFullscreenUiFlags adds the hide flags.
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        View v = this.getWindow().getDecorView();
        if (v != null) {
            v.setSystemUiVisibility(uiFlags);
            v.setOnSystemUiVisibilityChangeListener(fullScreenListener);
        }
    }

    /**
     * Sets the full screen flags
     *
     * @param isFullscreen (boolean)
     */
    private void setUiFlags(boolean isFullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View v = this.getWindow().getDecorView();
            if (v != null) {
                // Passing 0 clears every system UI flag, including the layout flags set by
                // initUiFlags.
                int flags = isFullscreen ? getFullscreenUiFlags() : 0;
                v.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Gets the system ui flags for full screen mode.
     *
     * @return (int)
     */
    private int getFullscreenUiFlags() {
        // From API 16 the layout flags are kept alongside the hide flags, so the content does not
        // shift when the bars come back; below 16 only navigation hiding and low profile apply.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Intentionally left empty.
        }
    }

    private void initFullscreenButton() {

        // The icon and button ids must exist in the player's controller layout; otherwise
        // findViewById returns null and setOnClickListener below throws.
        PlayerControlView controlView = videoView.findViewById(R.id.exo_controller);
        mFullScreenIcon = controlView.findViewById(R.id.exo_fullscreen_icon);
        mFullScreenButton = controlView.findViewById(R.id.exo_fullscreen_button);
        mFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button toggles both ways, with the shared fullscreen flag deciding the
                // direction.
                if (!mExoPlayerFullscreen)
                    openFullscreenDialog();
                else
                    closeFullscreenDialog();
            }
        });
    }


    private void initFullscreenDialog() {

        // Holds videoView while in fullscreen; its theme covers the whole screen without a title
        // bar.
        mFullScreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                // closeFullscreenDialog puts the view back and dismisses first; super then handles
                // the back press on the already dismissed dialog.
                if (mExoPlayerFullscreen)
                    closeFullscreenDialog();
                super.onBackPressed();
            }
        };
    }

    private void closeFullscreenDialog() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Unspecified lets the system choose the orientation again after openFullscreenDialog
        // forced landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        ((ViewGroup) videoView.getParent()).removeView(videoView);
        ((LinearLayoutCompat) findViewById(R.id.exoplayer_holder)).addView(videoView);
        mExoPlayerFullscreen = false;
        mFullScreenDialog.dismiss();
        mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_white));
    }

    private void openFullscreenDialog() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // If forcing landscape recreates the activity, the saved fullscreen flag lets onResume
        // reopen the dialog.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ((ViewGroup) videoView.getParent()).removeView(videoView);
        // The view is removed from its layout first, since a view that has a parent can't be added
        // elsewhere.
        mFullScreenDialog.addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_exit_white));
        mExoPlayerFullscreen = true;
        mFullScreenDialog.show();
    }


}

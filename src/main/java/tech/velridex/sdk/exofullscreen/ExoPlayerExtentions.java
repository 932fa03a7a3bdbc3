/*
 * Wraps one ExoPlayer bound to a PlayerView inside a host activity and adds a fullscreen toggle.
 * The constructor builds the player and wires the fullscreen dialog and button, so the view and
 * its controller must already be inflated. Callers then attach the player to the view with
 * preparePlayer, pass a URL to setSource, and drive play and pause through setPlayWhenReady;
 * stopPlayer ends playback. The fullscreen flag, the dialog and the view's parent are shared state
 * that the open and close methods keep in step.
 */
package tech.velridex.sdk.exofullscreen;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import tech.velridex.sdk.R;

public class ExoPlayerExtentions {

    private SimpleExoPlayer exoPlayer;
    private PlayerView videoView;
    private AppCompatActivity context;
    private BandwidthMeter bandwidthMeter;
    private ImageView mFullScreenIcon;
    private FrameLayout mFullScreenButton;
    private Dialog mFullScreenDialog;
    /**
     * Read by the button, the dialog's back handler and the open and close methods to decide which
     * way to toggle.
     */
    private boolean mExoPlayerFullscreen = false;

    ExoPlayerExtentions(AppCompatActivity context, PlayerView videoView) {
        this.context = context;
        this.videoView = videoView;
        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // Buffers 15 s to 50 s of media, starts playing once 2.5 s are buffered, and resumes after
        // a stall once 5 s are buffered.
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15 * 1000,
                        50 * 1000,
                        2500,
                        5000)
                .createDefaultLoadControl();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        exoPlayer = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        // Both calls look up the controller's fullscreen views, so videoView must already contain
        // them when the constructor runs.
        initFullscreenDialog();
        initFullscreenButton();

    }

    public void preparePlayer(final ProgressBar progressBar) {
        // Hides the progress bar whenever loading stops, including the first pause in buffering;
        // nothing here shows it again.
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                if (!isLoading) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // The height is fixed and the width follows the video's aspect ratio.
        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        videoView.setPlayer(exoPlayer);

    }


    public void setPlayWhenReady(boolean isPlayReady) {
        exoPlayer.setPlayWhenReady(isPlayReady);
    }

    public void stopPlayer() {
        // After release the player can't be prepared again; playback then needs a new
        // ExoPlayerExtentions.
        exoPlayer.stop();
        // Called when the screen is destroyed, so the player's threads and decoders go too.
        exoPlayer.release();
    }

    public void playeBackState() {
        // Reads the state and discards it, so the call does not change playback.
        exoPlayer.getPlaybackState();
    }


    private void initFullscreenButton() {

        PlayerControlView controlView = videoView.findViewById(R.id.exo_controller);
        mFullScreenIcon = controlView.findViewById(R.id.exo_fullscreen_icon);
        mFullScreenButton = controlView.findViewById(R.id.exo_fullscreen_button);
        mFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared flag decides whether this click opens or closes fullscreen.
                if (!mExoPlayerFullscreen)
                    openFullscreenDialog();
                else
                    closeFullscreenDialog();
            }
        });
    }


    private void initFullscreenDialog() {

        mFullScreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                // Back closes fullscreen first; the default handling then runs on the dismissed
                // dialog.
                if (mExoPlayerFullscreen)
                    closeFullscreenDialog();
                super.onBackPressed();
            }
        };
    }

    private void closeFullscreenDialog() {
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Closing forces portrait rather than returning the orientation to the system.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((ViewGroup) videoView.getParent()).removeView(videoView);
        ((LinearLayoutCompat) context.findViewById(R.id.exoplayer_holder)).addView(videoView);
        mExoPlayerFullscreen = false;
        mFullScreenDialog.dismiss();
        mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_white));
    }

    private void openFullscreenDialog() {
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ((ViewGroup) videoView.getParent()).removeView(videoView);
        mFullScreenDialog.addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullScreenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_exit_white));
        mExoPlayerFullscreen = true;
        mFullScreenDialog.show();
    }


    public void setSource(String url) {
        String userAgent = Util.getUserAgent(context, context.getApplicationContext().getApplicationInfo().packageName);
        // No transfer listener is set, and true allows redirects that switch between http and
        // https.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, null, httpDataSourceFactory);
        Uri videoUrl = Uri.parse(url);

        BaseMediaSource mediaSource;
        // The choice rests on the URL's literal, case-sensitive ending: "live.m3u8" goes to HLS,
        // while "live.M3U8" or "live.m3u8?t=1" goes to the progressive source.
        if (url.endsWith("m3u8") || url.endsWith("m3u")) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUrl);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUrl);
        }

        // This prepare resets the position to the start; setPlayWhenReady decides whether playback
        // begins once the player is ready.
        exoPlayer.prepare(mediaSource);
    }


}

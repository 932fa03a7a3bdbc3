/*
 * Forwards playback calls to an ExoPlayerExtentions built from the given activity and view; call
 * preparePlayer and setSource before starting or pausing, and call stopPlayer last, since it
 * releases the player.
 */
package tech.velridex.sdk.exofullscreen;

import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.PlayerView;

// Thin wrapper that delegates playback calls to ExoPlayerExtentions

public class CustomMediaPlayer {

    private ExoPlayerExtentions exoPlayer;

    public CustomMediaPlayer(AppCompatActivity context, PlayerView videoView) {
        // With a null context no inner player is made, and every later call throws
        // NullPointerException.
        if (context != null) {
            exoPlayer = new ExoPlayerExtentions(context, videoView);
        }
    }

    public void preparePlayer(ProgressBar progressBar) {
        exoPlayer.preparePlayer(progressBar);
    }

    public void setSource(String url) {
        exoPlayer.setSource(url);
    }

    public void pausePlayer() {
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.playeBackState();
    }

    public void startPlayer() {
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.playeBackState();
    }

    public void stopPlayer() {
        exoPlayer.stopPlayer();
    }

}

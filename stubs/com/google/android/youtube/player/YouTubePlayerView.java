// Stand-in for the YouTube Android player API (see YouTubeBaseActivity): a dark box whose player
// shows the id of the cued video; initialising with an empty key fails.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(33, 33, 33));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setMinHeight(200);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
        } else {
            listener.onInitializationSuccess(this, videoId -> setText("YouTube video " + videoId), false);
        }
    }
}

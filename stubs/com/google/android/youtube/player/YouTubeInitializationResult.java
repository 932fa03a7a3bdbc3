// Stand-in for the YouTube Android player API (see YouTubeBaseActivity).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    INVALID_APPLICATION_SIGNATURE
}

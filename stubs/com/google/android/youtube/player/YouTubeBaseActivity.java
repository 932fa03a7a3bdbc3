// Stand-in for the YouTube Android player API (it needs the YouTube app, which is not here).
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}

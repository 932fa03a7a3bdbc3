// Stand-in for the YouTube Android player API (see YouTubeBaseActivity).
package com.google.android.youtube.player;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment {
}

package tech.velridex.sdk;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * Subclass of the regular Youtube player fragment.
 *
 */
public class VelridexPlayerYouTubeFrag extends YouTubePlayerSupportFragment{

}

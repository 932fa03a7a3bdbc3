package tech.velridex.sdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HelpersYouTubeHelper {

    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:youtu\\.be/|[?&]v=|/embed/|/v/|/shorts/|^)([A-Za-z0-9_-]{11})(?:[?&#/].*)?$");

    /**
     * The 11-character id of a YouTube link (watch, youtu.be, embed, shorts), or of a bare id; null
     * when there is none.
     */
    String extractVideoIdFromUrl(String url) {
        Matcher matcher = VIDEO_ID.matcher(url.trim());
        return matcher.find() ? matcher.group(1) : null;
    }
}

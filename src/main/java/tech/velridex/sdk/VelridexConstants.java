package tech.velridex.sdk;

final class VelridexConstants {

    private VelridexConstants() {}

    /**
     * The log tag for a class name: prefixed with the SDK's name, at most 23 characters as older
     * Android versions require.
     */
    static String getPriorityTag(String name) {
        String tag = "Velridex." + name;
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }
}

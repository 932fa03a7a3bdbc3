package tech.velridex.sdk;

/**
 * The host app's label and version, sent as the X-AppName and X-AppVersion headers.
 */
class AppDetails {
    private final String name;
    private final String version;

    AppDetails(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}

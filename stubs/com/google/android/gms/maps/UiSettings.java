// Stand-in for the Google Maps API (see SupportMapFragment).
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}

// Stand-in for the Google Maps API (see SupportMapFragment): keeps the polygons and the camera
// target, and redraws the fragment's view.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final View view;
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget;

    GoogleMap(View view) {
        this.view = view;
    }

    public void clear() {
        polygons.clear();
        view.invalidate();
    }

    public Polygon addPolygon(PolygonOptions options) {
        polygons.add(options);
        view.invalidate();
        return new Polygon();
    }

    public void moveCamera(CameraUpdate update) {
        // Only stored; the view still fits all polygons.
        cameraTarget = update.target;
    }

    /**
     * Does nothing, with no permission check; Google Maps throws SecurityException without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public List<PolygonOptions> getPolygons() {
        return polygons;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}

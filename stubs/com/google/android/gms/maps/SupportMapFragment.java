// Stand-in for the Google Maps API (no map renderer here): a plain view that draws the polygons
// added to its map, scaled to fit, on a light background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        map = new GoogleMap(view);
        view.map = map;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) {
            view.post(() -> callback.onMapReady(map));
        }
        pending.clear();
    }

    /**
     * No main-thread check here; Google Maps requires this call on the main thread and throws
     * IllegalStateException otherwise.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            getView().post(() -> callback.onMapReady(map));
        } else {
            pending.add(callback);
        }
    }

    private static class MapView extends View {
        GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(232, 234, 237));
        }

        /**
         * Fits the box of all polygons to the view, ignoring the camera target, zoom and the map
         * tiles that Google Maps would show.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            LatLngBounds.Builder box = new LatLngBounds.Builder();
            for (PolygonOptions polygon : map.getPolygons()) {
                for (LatLng p : polygon.getPoints()) box.include(p);
            }
            LatLngBounds bounds = box.build();
            double south = bounds.southwest.latitude, north = bounds.northeast.latitude;
            double west = bounds.southwest.longitude, east = bounds.northeast.longitude;
            float pad = 24;
            double scale = Math.min((getWidth() - 2 * pad) / Math.max(east - west, 1e-9),
                    (getHeight() - 2 * pad) / Math.max(north - south, 1e-9));
            for (PolygonOptions polygon : map.getPolygons()) {
                Path path = new Path();
                for (LatLng p : polygon.getPoints()) {
                    float x = (float) (pad + (p.longitude - west) * scale);
                    // Degrees are drawn as flat x and y at one scale, without the Mercator
                    // projection Google Maps uses.
                    float y = (float) (pad + (north - p.latitude) * scale);
                    if (path.isEmpty()) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                paint.setColor(polygon.getStrokeColor());
                canvas.drawPath(path, paint);
            }
        }
    }
}

package tech.velridex.sdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Velridex polygon containing a list of LatLngs and a check mode.
 */
public class VelridexPolygon{
    private List<LatLng> polygon;
    private int mode;

    /**
     * Stores the caller's list reference, so later changes to that list show here.
     */
    VelridexPolygon(List<LatLng> polygon, int mode){
        this.polygon = polygon;
        this.mode = mode;
    }

    List<LatLng> getPolygon(){
        return polygon;
    }

    protected void setPolygon(List<LatLng> polygon) {
        this.polygon = polygon;
    }

    /**
     * @return - true unless the mode is 1.
     */
    boolean isSingleCheckMode(){
        // Only mode 1 turns single check off. Every other value, 0 included, keeps it on.
        if(mode==1){
            return false;
        }
        return true;
    }

    void setMode(int mode) {
        this.mode = mode;
    }
}

package pt.beware.buscore.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Small helpers for map markers.
 */
public class MapHelper {

    /**
     * Marker anchor points, as fractions of the marker image's width (u) and height (v).
     */
    public enum AnchorPlacement {
        CENTER(0.5f, 0.5f);

        private final float u;
        private final float v;

        AnchorPlacement(float u, float v) {
            this.u = u;
            this.v = v;
        }

        public float u() {
            return u;
        }

        public float v() {
            return v;
        }
    }

    public static LatLng LL(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }
}

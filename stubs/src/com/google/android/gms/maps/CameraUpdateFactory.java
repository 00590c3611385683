// Stand-in for Google Play services' maps CameraUpdateFactory: camera moves to a position or to fit bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    /** Fits the bounds into the map's own size less the padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> fit(map, bounds, map.width(), map.height(), padding));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
    }

    /** The largest zoom at which the bounds fit, centred on the bounds (Web Mercator). */
    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) east += 1; // crosses the 180th meridian
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double tile = Projection.TILE_DP * map.density();
        double zoomX = Math.log(Math.max(1, width - 2 * padding) / (tile * (east - west))) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * padding) / (tile * (south - north))) / Math.log(2);
        float zoom = (float) Math.min(zoomX, zoomY); // +Infinity for a single point: clamped to the maximum
        LatLng target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(target, zoom, 0, 0);
    }
}

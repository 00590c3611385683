// Stand-in for Google Play services' maps Projection: screen points and visible region for one camera and map size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator without tilt or bearing: the world is a square of 256 dp times 2^zoom, x and y are
 * fractions of it (x from the 180th meridian eastwards, y from the north edge southwards).
 */
public final class Projection {

    static final double TILE_DP = 256;

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.centerX = x(camera.target.longitude);
        this.centerY = y(camera.target.latitude);
        this.worldSize = TILE_DP * density * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0, Math.min(1, y));
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - centerX;
        dx -= Math.rint(dx); // the shorter way round the world
        double dy = y(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * worldSize), (int) Math.round(height / 2.0 + dy * worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        double halfWidth = width / 2.0 / worldSize;
        double halfHeight = height / 2.0 / worldSize;
        double north = latitude(Math.max(0, centerY - halfHeight));
        double south = latitude(Math.min(1, centerY + halfHeight));
        double west;
        double east;
        if (halfWidth >= 0.5) {
            west = -180;
            east = 179.999999;
        } else {
            west = new LatLng(0, longitude(centerX - halfWidth)).longitude;
            east = new LatLng(0, longitude(centerX + halfWidth)).longitude;
        }
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}

/*
 * Describes one stop as a marker for the Google Maps Android clustering utility, holding its
 * position, title, snippet, stop id and icon resource. The position is fixed at construction,
 * while the other values can be changed through setters.
 */
package pt.beware.buscore.misc;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyINFOClusterItem implements ClusterItem {

    /**
     * Final, so a marker cannot be moved; a new item is needed for a new location.
     */
    private final LatLng mPosition;
    private String title;
    private String snippet;
    private int iconRes;
    private int stopId;

    public MyINFOClusterItem(int stopId, String title, String snippet, double lat, double lng) {
        this.stopId = stopId;
        mPosition = new LatLng(lat, lng);
        this.title = title;
        this.snippet = snippet;
        // 0 is the value held when no icon resource is given.
        iconRes = 0;
    }

    /**
     * Same as the first constructor, but it also stores the given icon resource.
     */
    public MyINFOClusterItem(int stopId, String title, String snippet, double lat, double lng, int iconResource) {
        this.stopId = stopId;
        mPosition = new LatLng(lat, lng);
        this.title = title;
        this.snippet = snippet;
        iconRes = iconResource;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getStopId() {
        return stopId;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }
}

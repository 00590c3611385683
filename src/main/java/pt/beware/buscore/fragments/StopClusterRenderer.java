/*
 * Customises how single stop items of a map cluster manager are drawn. Before each item's marker
 * is created, the item's position, title and snippet are copied onto the marker options, and its
 * icon resource replaces the default marker when one is given.
 */
package pt.beware.buscore.fragments;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import pt.beware.buscore.misc.MyINFOClusterItem;

public class StopClusterRenderer extends DefaultClusterRenderer<MyINFOClusterItem> {

    public StopClusterRenderer(Context context, GoogleMap map, ClusterManager<MyINFOClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(MyINFOClusterItem item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);

        markerOptions.position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet());

        // An icon resource of 0 means none, which leaves the default marker.
        if (item.getIconRes() != 0) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIconRes()));
        }
    }

    @Override
    protected void onClusterItemRendered(MyINFOClusterItem clusterItem, Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);
    }

}

/*
 * Shows the hosting StopChooserActivity's stops as flag markers on a Google map and, when a
 * marker's info window is tapped, passes the matching Stop back to that activity. onCreateView
 * starts loading the map, and onMapReady sets it up in one of two modes chosen by the profile's
 * clustering flag. In clustering mode the first camera-idle event runs loadPoints and hands later
 * camera events to the ClusterManager. In plain mode the first camera change runs refresh, which
 * adds plain markers and records each marker id's stop id. Both paths fit the camera to the stops'
 * bounds with 80 dp of padding, and the static weak reference lets outside code reach the fragment
 * while it is started.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.beware.buscore.R;
import pt.beware.buscore.StopChooserActivity;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.MyINFOClusterItem;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

/**
 * Map Tab for Near view
 */
public class NearMapFragment extends SupportMapFragment implements OnMapReadyCallback, ClusterManager.OnClusterItemInfoWindowClickListener<MyINFOClusterItem> {

    /**
     * Cleared in onStop and set again in onStart, so callers must check for null before calling
     * get(), and again for a collected fragment.
     */
    public static WeakReference<NearMapFragment> instance = null;
    private ArrayList<MarkerOptions> markers;
    /**
     * Filled by refresh and read by the plain-mode info window listener to turn a tapped marker
     * back into a stop id.
     */
    private Map<String, Integer> markerIdStopIdMap; //guarda os ids de todos os stops, por id de marker
    /**
     * Created only in onMapReady when clustering is enabled, and null otherwise; loadPoints uses
     * it only under that same flag.
     */
    private ClusterManager<MyINFOClusterItem> mClusterManager;
    private GoogleMap map;
    /**
     * Kept from onAttach for the location permission check in onMapReady.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle extras) {
        View v = super.onCreateView(inflater, parent, extras);
        v.setBackgroundColor(Color.parseColor("#654321")); //define o fundo do mapa a castanho até serem carregadas as images

        // Both collections are recreated on each view creation, so nothing from an earlier view
        // carries over.
        markers = new ArrayList<>();
        markerIdStopIdMap = new HashMap<>();
        // Set on every view creation, and on every start after onStop cleared it.
        instance = new WeakReference<>(this);
        // Until onMapReady runs, map stays null and both refresh and loadPoints do nothing.
        getMapAsync(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        instance = new WeakReference<>(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        instance = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Redraws plain markers for the activity's current stops. It returns early if Play services
     * are missing or the map is not ready. The map is cleared before the stop list is checked, so
     * a null or empty list leaves the map blank with the camera unchanged.
     */
    public void refresh() {
        if (GooglePlay.isAvailable(getActivity())) {
            if (map != null) {
                map.clear();

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                final int padding = dpToPx(80);

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_map);

                // The cast requires the hosting activity to be a StopChooserActivity.
                List<Stop> stopsInScreen = ((StopChooserActivity) getActivity()).getStops();

                if (stopsInScreen != null && stopsInScreen.size() > 0) {
                    markers.clear();
                    String desc;

                    for (Stop stop : stopsInScreen) {
                        if (Config.getProfile().showOperatorZoneInMap()) {
                            // The snippet shows the name of the stop's zone, looked up by zone id
                            // in the shared zones map.
                            desc = SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId()).getName();
                        } else {
                            desc = stop.getUniqueLineCompanyIdListString();
                        }

                        MarkerOptions marker = new MarkerOptions()
                                .position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                                .title(stop.getName())
                                .icon(icon)
                                .snippet(desc);

                        // Every stop widens the bounds here, including those with zero
                        // coordinates, which loadPoints skips.
                        builder.include(marker.getPosition());

                        // The marker id that addMarker returns is the key the info window click
                        // listener later looks up.
                        markerIdStopIdMap.put(map.addMarker(marker).getId(), stop.getId());
                    }

                    // The bounds always hold at least one point here because the stop list is
                    // non-empty.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

                    if (cu == null) {
                        Utils.print("CAMERA UPDATE IS NULL (dafuq?)");
                    }

                    map.animateCamera(cu);
                }
            }
        }
    }

    /**
     * Redesenha todos os pontos no mapa
     */
    private void loadPoints() {
        // Nothing is drawn when clustering is off, since only the clustering branch adds items;
        // its caller is the clustering camera-idle listener.
        if (map != null && ((StopChooserActivity) getActivity()).getStops() != null) {
            map.clear();

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            final int padding = dpToPx(80);

            if (Config.getProfile().useMapClustering()) {
                mClusterManager.clearItems();

                MyINFOClusterItem stopNear;
                for (Stop stop : ((StopChooserActivity) getActivity()).getStops()) {

                    // A stop whose latitude or longitude is exactly zero is left out of both the
                    // bounds and the clusters.
                    if (stop.getLatitude() != 0 && stop.getLongitude() != 0) {
                        boundsBuilder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));

                        if (Config.getProfile().showOperatorZoneInMap()) {
                            String ZoneAbbr = SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId()).getName();
                            stopNear = new MyINFOClusterItem(stop.getId(), stop.getName(), ZoneAbbr, stop.getLatitude(), stop.getLongitude(), R.drawable.icon_flag_map);
                        } else {
                            String companiesIdsStr = stop.getUniqueLineCompanyIdListString();
                            stopNear = new MyINFOClusterItem(stop.getId(), stop.getName(), companiesIdsStr, stop.getLatitude(), stop.getLongitude(), R.drawable.icon_flag_map);
                        }
                        mClusterManager.addItem(stopNear);
                    }
                }

                // LatLngBounds.Builder.build() throws when no point was included, for example when
                // every stop had a zero coordinate, and the catch then leaves the camera where it
                // was.
                try {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                    map.moveCamera(cu);
                } catch (Exception e) {
                }
            }
        }
    }

    public int dpToPx(int dp) {
        // The scale is the screen's horizontal physical dpi over 160. For example, an xdpi of 320
        // gives 2.0, so 80 dp becomes 160 px.
        float density = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

    /**
     * Looks up the tapped cluster item's stop by id in the shared stops map and hands it to the
     * activity.
     */
    @Override
    public void onClusterItemInfoWindowClick(MyINFOClusterItem stop) {
        ((StopChooserActivity) getActivity()).itemSelected(SharedObjects.getInstance().getAllStopsMap().get(stop.getStopId()));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (GooglePlay.isAvailable(getActivity())) {
            // The map is kept only when Play services are available, so otherwise it stays null
            // and no drawing happens.
            map = googleMap;

            // Enable remaining Map Interface
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);

            // The my-location layer is turned on only when the location permission is held.
            if (Utils.hasLocationPermission(context)) {
                // The device's position (the blue dot) shows when permission is held.
                map.setMyLocationEnabled(true);
            }

            if (Config.getProfile().useMapClustering()) {
                mClusterManager = new ClusterManager<>(getActivity(), map);
                mClusterManager.setRenderer(new StopClusterRenderer(getActivity(), map, mClusterManager));
                map.setOnInfoWindowClickListener(mClusterManager);
                mClusterManager.setOnClusterItemInfoWindowClickListener(NearMapFragment.this);

                // On the first idle this listener replaces itself with the ClusterManager, so
                // loadPoints runs once. Later camera idles and marker clicks go straight to the
                // manager for reclustering.
                map.setOnCameraIdleListener(() -> {
                    //Call clusterize
                    //calls the clusterManager if the camera idle occurs
                    map.setOnCameraIdleListener(mClusterManager);
                    map.setOnMarkerClickListener(mClusterManager);
                    loadPoints();
                    mClusterManager.cluster();
                });
            } else {
                // Maps the marker id to a stop id through markerIdStopIdMap, then to a Stop
                // through the shared stops map.
                map.setOnInfoWindowClickListener(marker -> ((StopChooserActivity) getActivity()).itemSelected(SharedObjects.getInstance().getAllStopsMap().get(markerIdStopIdMap.get(marker.getId()))));

                //Nasty way to transform the infoWindow of a marker/cluster into a custom one
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoContents(Marker marker) {
                        // Inflates the custom layout and fills it with the marker's title and
                        // snippet, which refresh set.
                        View v = getActivity().getLayoutInflater().inflate(R.layout.info_window, null);
                        TextView tvTitle = (TextView) v.findViewById(R.id.title);
                        TextView tvSnippet = (TextView) v.findViewById(R.id.subtitle);
                        tvTitle.setText(marker.getTitle());
                        tvSnippet.setText(marker.getSnippet());
                        return v;
                    }

                    // Returning null here makes the map keep its default window frame and take the
                    // contents from getInfoContents.
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }
                });

                // Draws the markers on the first camera change, then stops listening
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition position) {
                        // Draws the markers once, then removes this listener so later camera moves
                        // do not redraw.
                        refresh();
                        map.setOnCameraChangeListener(null);
                    }
                });
            }
        }
    }
}

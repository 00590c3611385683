/*
 * Shows bus stops on a Google map, taking the stop list from the parent NetworkFragment or from
 * the hosting PriceOperatorStopList activity, as the fromFragment argument selects. onCreateView
 * requests the map. onMapReady then sets it up in one of two ways: with a ClusterManager that
 * groups stops into cluster items, or with plain flag markers whose info windows show the zone. In
 * both modes LoadStopsInMapAsyncTask loads the stops after the first camera idle or on update().
 * It builds items or markers in the background and hands the clear and camera steps to the main
 * thread through progress updates. Tapping an info window opens NextStopsActivity for that stop.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.PriceOperatorStopList;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.MyINFOClusterItem;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

public class NetworkMapFragment extends SupportMapFragment implements OnMapReadyCallback, ClusterManager.OnClusterItemInfoWindowClickListener<MyINFOClusterItem> {

    /**
     * Argument key under which the creator passes the name of the stop source; onCreateView reads
     * it.
     */
    private static final String FROM = "fromFragment";
    /**
     * Set only in onMapReady, and only when Google Play services are available; the loads and
     * listeners use it afterwards and expect it to be set.
     */
    private GoogleMap map;
    /**
     * The source of this instance's stops, set when its view is created.
     */
    private String fromFragment;
    /**
     * Marker options of the last non-clustered load; each load replaces the list, and its size
     * tells whether any stop had coordinates.
     */
    private ArrayList<MarkerOptions> markers;
    /**
     * Created in onMapReady only when the profile uses map clustering and stays null otherwise,
     * which onPostExecute checks.
     */
    private ClusterManager<MyINFOClusterItem> mClusterManager;
    private String previous;
    /**
     * Host context kept from onAttach, used for the location permission check at the first camera
     * idle.
     */
    private Context context;
    /**
     * Gives other classes access to the live fragment; onStop sets it back to null and onStart
     * sets it again, so callers must check for null before calling get().
     */
    public static WeakReference<NetworkMapFragment> instance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle b = getArguments();
        // The fragment expects to be created with an arguments Bundle holding FROM;
        // "NetworkFragment" and "PriceOperatorStopList" are the recognised values, and any other
        // leaves the map without stops.
        fromFragment = b.getString(FROM);

        view.setBackgroundColor(Color.parseColor("#654321"));

        markers = new ArrayList<>();
        instance = new WeakReference<>(this);

        // onMapReady runs later on the main thread, so map is still null when this method returns.
        getMapAsync(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Loads the stops on the calling thread, with the same source choice and the same two modes as
     * LoadStopsInMapAsyncTask, but it clears the map and moves the camera itself; it returns early
     * when the source gives no list.
     */
    private void loadPoints() {
        List<Stop> stops = null;
        Utils.print("loadPoints");
        if (fromFragment != null && fromFragment.equals("NetworkFragment")) {
            NetworkFragment f = (NetworkFragment) getParentFragment();
            stops = f.getAllStops();
        } else if (fromFragment != null && fromFragment.equals("PriceOperatorStopList")) {
            stops = ((PriceOperatorStopList) getActivity()).getStops();
        }
        if (stops == null) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int padding = dpToPx(80); // offset from edges of the map in
        // pixels

        // The clusterer removes the markers it drew itself; clearing them under it would leave it
        // showing none.
        if (!Config.getProfile().useMapClustering())
            map.clear();

        // An empty list with clustering on falls to the marker branch, which adds nothing and
        // leaves the camera where it is.
        if (Config.getProfile().useMapClustering() && stops!= null && stops.size() >0) {
            Utils.print("loadPoints - mClusterManager.clearItems()");
            mClusterManager.clearItems();

            for (Stop stop : stops) {
                // A stop with a zero latitude or longitude counts as having no position and is
                // left out of both the map and the bounds.
                if (stop.getLatitude() == 0.0 || stop.getLongitude() == 0.0) continue;

                builder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));
                String snippet = "";
                // The snippet is the zone name when the profile asks for zones, else the stop's
                // line list when it asks for lines, else empty; the zone lookup expects each
                // stop's zone id to be in the shared zones map.
                if (Config.getProfile().showOperatorZoneInMap())
                    snippet = SharedObjects.getInstance().getAllZonesMap()
                            .get(stop.getZone().getId()).getName();
                else if (Config.getProfile().showLinesOfStopInMap())
                    snippet = stop.getUniqueLineCompanyIdListString();

                MyINFOClusterItem offsetItem = new MyINFOClusterItem(stop.getId(), stop.getName(), snippet, stop.getLatitude(), stop.getLongitude());
                Utils.print("loadPoints - item: " + stop.getName());
                mClusterManager.addItem(offsetItem);
            }
            mClusterManager.cluster();

            // build() throws when no stop had coordinates, and the catch then leaves the camera
            // unchanged.
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                map.moveCamera(cu);
            } catch (Exception e) {
                //do nothing
            }
        } else {
            markers = new ArrayList<>();

            if (markers.size() == 0) {
                for (Stop stop : stops) {
                    if (stop.getLatitude() == 0.0 || stop.getLongitude() == 0.0) continue;

                    // Non-clustered markers always take the zone name as snippet, whatever the
                    // profile's snippet settings are.
                    String zone = SharedObjects.getInstance().getAllZonesMap()
                            .get(stop.getZone().getId()).getName();
                    MarkerOptions newMarker = new MarkerOptions().position(
                            new LatLng(stop.getLatitude(), stop.getLongitude()))
                            .title(stop.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_map)).snippet(zone);

                    markers.add(newMarker);
                    map.addMarker(newMarker);
                    builder.include(newMarker.getPosition());
                }
            }

            // Guarded by the marker count, so build() always has at least one point to bound.
            if (markers.size() > 0) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                map.animateCamera(cu); // Use animateCamera to add the smooth effect
            }
        }

    }

    /**
     * Scales by the screen's horizontal dots per inch over the default 160 dpi; for example, 80 dp
     * on a screen with xdpi 320 gives Math.round(80 * 2.0) = 160 pixels.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Starts a new background load; its steps use map, so onMapReady must have set it first.
     */
    public void update() {
        new LoadStopsInMapAsyncTask().execute();
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the handle that onStop cleared, so other classes can reach the restarted map
        // again.
        NetworkMapFragment.instance = new WeakReference<>(this);
    }

    @Override
    public void onStop() {
        // Clears the static handle, so get() on it is not valid after the fragment stops; a screen
        // closed above another one's map stops after that map started, and leaves its handle.
        if (instance != null && instance.get() == this)
            NetworkMapFragment.instance = null;
        super.onStop();
    }

    /**
     * Called by the ClusterManager, which onMapReady registers as the map's info window listener,
     * when the window of a single stop is tapped.
     */
    @Override
    public void onClusterItemInfoWindowClick(MyINFOClusterItem item) {
        Intent intent = new Intent(getActivity(), NextStopsActivity.class);
        // Uses the stop id held in the cluster item to find the Stop again.
        intent.putExtra(NextStopsActivity.ORIGIN_STOP, SharedObjects.getInstance().getAllStopsMap().get(item.getStopId()));
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without Google Play services map stays null and no listener is set; the install dialog
        // is shown instead.
        if (GooglePlay.isAvailable(getActivity())) {
            map = googleMap;

            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            // In clustering mode the ClusterManager, drawing through StopClusterRenderer, receives
            // the map's info window clicks and passes single-item ones on to this fragment.
            if (Config.getProfile().useMapClustering()) {
                mClusterManager = new ClusterManager<>(getActivity(), map);
                mClusterManager.setRenderer(new StopClusterRenderer(getActivity(), map,
                        mClusterManager));
                map.setOnInfoWindowClickListener(mClusterManager);
                mClusterManager.setOnClusterItemInfoWindowClickListener(this);

                // The first camera idle replaces this listener, handing camera idle and marker
                // clicks to the ClusterManager, so the load below starts from here only once.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        map.setOnCameraIdleListener(mClusterManager);
                        map.setOnMarkerClickListener(mClusterManager);
                        new LoadStopsInMapAsyncTask().execute();
                        // Clusters straight away; onPostExecute clusters again once the load has
                        // finished.
                        mClusterManager.cluster();
                    }
                });
            } else {
                // Finds the stop again by the marker title, which is the stop name, so stops
                // sharing a name open whichever stop getStopByName returns.
                map.setOnInfoWindowClickListener(marker -> {
                    String stopName = marker.getTitle();
                    Intent intent = new Intent(getActivity(), NextStopsActivity.class);
                    Stop s = Data.getInstance().getStopByName(stopName);
                    intent.putExtra(NextStopsActivity.ORIGIN_STOP, s);
                    startActivity(intent);
                });

                // Returning null from getInfoWindow keeps the default window frame, and
                // getInfoContents fills it with the title and zone rows.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {

                        View v = getActivity().getLayoutInflater().inflate(R.layout.info_window, null);

                        TextView title = (TextView) v.findViewById(R.id.title);
                        TextView subtitle = (TextView) v.findViewById(R.id.subtitle);

                        title.setText(marker.getTitle());
                        subtitle.setText(marker.getSnippet());

                        return v;
                    }
                });

                // The first camera idle loads the stops once; later loads come from update(), as
                // each load moves the camera, which would be idle again.
                map.setOnCameraIdleListener(() -> {
                            // The my-location layer is turned on only when the location permission
                            // was granted.
                            if (Utils.hasLocationPermission(context))
                                map.setMyLocationEnabled(true);
                            map.setOnCameraIdleListener(null);
                            new LoadStopsInMapAsyncTask().execute();
                        }
                );
            }

            // If the parent network screen flagged new stops, they load here and the flag is
            // reset, so the parent's flag no longer asks for that load.
            if (fromFragment != null && fromFragment.equals("NetworkFragment") &&
                    ((NetworkFragment) getParentFragment()).hasNewStops()) {
                new LoadStopsInMapAsyncTask().execute();
                ((NetworkFragment) getParentFragment()).setNewStops(false);
            }
        }
        else if (!(getActivity() instanceof HomeTabsActivity) || !((HomeTabsActivity)getActivity()).hasShownWarning()) { //To avoid multiple warnings
            // The home activity records that the warning was shown, so recreating the map does not
            // show the dialog again.
            GooglePlay.displayGooglePlayInstallerDialog(getActivity());
            if (getActivity() instanceof HomeTabsActivity)
                ((HomeTabsActivity)getActivity()).setShownWarning(true);
        }
    }

    /**
     * Reads the stop list and builds items or markers off the main thread. It publishes a null
     * progress first, to clear the map, then the bounds the camera animates to.
     */
    private class LoadStopsInMapAsyncTask extends AsyncTask<Void, LatLngBounds, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Utils.print("LoadStopsInMapAsyncTask - doInBackground");
            List<Stop> stops = null;
            if (fromFragment != null && fromFragment.equals("NetworkFragment")) {
                NetworkFragment f = (NetworkFragment) getParentFragment();
                stops = f.getAllStops();
            } else if (fromFragment != null && fromFragment.equals("PriceOperatorStopList")) {
                stops = ((PriceOperatorStopList) getActivity()).getStops();
            }
            // With no recognised source or no list, nothing is cleared and the camera stays where
            // it is.
            if (stops == null) return null;

            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // A null progress value clears the map
            publishProgress((LatLngBounds[]) null);

            // With clustering on, an empty list also takes the marker branch below, which adds
            // nothing and publishes no bounds.
            if (Config.getProfile().useMapClustering() && stops!= null && stops.size() >0) {
                Utils.print("loadPoints - mClusterManager.clearItems()");
                mClusterManager.clearItems();
                boolean located = false;

                for (Stop stop : stops) {
                    if (stop.getLatitude() == 0.0 || stop.getLongitude() == 0.0) continue;

                    builder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));
                    located = true;
                    String snippet = "";
                    if (Config.getProfile().showOperatorZoneInMap())
                        snippet = SharedObjects.getInstance().getAllZonesMap()
                                .get(stop.getZone().getId()).getName();
                    else if (Config.getProfile().showLinesOfStopInMap())
                        snippet = stop.getUniqueLineCompanyIdListString();

                    MyINFOClusterItem offsetItem = new MyINFOClusterItem(stop.getId(), stop.getName(), snippet, stop.getLatitude(), stop.getLongitude());
                    Utils.print("loadPoints - item: " + stop.getName());
                    mClusterManager.addItem(offsetItem);
                }
                // build() throws on an empty builder: with no stop located the camera stays.
                if (located)
                    publishProgress(builder.build());
            } else {
                // Each load starts a new list, so markers holds only this load's options.
                markers = new ArrayList<>();

                if (markers.size() == 0) {
                    for (Stop stop : stops) {
                        if (stop.getLatitude() == 0.0 || stop.getLongitude() == 0.0) continue;

                        String zone = SharedObjects.getInstance().getAllZonesMap()
                                .get(stop.getZone().getId()).getName();
                        MarkerOptions newMarker = new MarkerOptions().position(
                                new LatLng(stop.getLatitude(), stop.getLongitude()))
                                .title(stop.getName())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_map)).snippet(zone);

                        markers.add(newMarker);
                        // The map takes markers on the main thread only, where they follow the
                        // clear step and precede the camera step.
                        new Handler(Looper.getMainLooper()).post(() -> map.addMarker(newMarker));
                        builder.include(newMarker.getPosition());
                    }
                }

                if (markers.size() > 0) {
                    publishProgress(builder.build());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(LatLngBounds... progress) {
            super.onProgressUpdate(progress);

            // The null varargs array sent at the start of the load arrives here as progress ==
            // null and means "clear the map", without clustering: the clusterer removes the
            // markers it drew itself, and clearing them under it would leave it showing none.
            if (progress == null) {
                if (!Config.getProfile().useMapClustering())
                    map.clear();
            } else {
                int padding = dpToPx(80); // offset from edges of the map in
                // pixels

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(progress[0], padding);
                map.animateCamera(cu); // Use animateCamera to add the smooth effect
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The clusterer draws the new items, also when the camera does not move.
            if (mClusterManager != null)
                mClusterManager.cluster();
        }
    }
}

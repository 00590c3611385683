package pt.beware.buscore.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.LineActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.LineAdapter;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;
import pt.beware.buscore.utils.Utils;

/**
 * The home network tab: the tab form of NetworkActivity. It hosts a stop list, a stop map and a
 * line list as child tabs and holds what they read: the stops shown (all, or the nearest ones in
 * near mode, narrowed by the toolbar filter), the stops adapter and the lines adapter.
 */
public class NetworkFragment extends Fragment {

    private static final String TAG = "NetworkFragment";
    private static final String FROM = "fromFragment";
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 2;
    /**
     * Near mode lists this many stops, nearest first, as NetworkActivity does.
     */
    private static final int MAX_NEAREST = 20;

    public static WeakReference<NetworkFragment> instance;

    private TabHost mTabHost;
    private Button list_bt, map_bt, lines_bt, near_bt;
    private RelativeLayout sep_list, sep_map, sep_lines;

    /**
     * The stops before filtering (all stops, or the nearest ones in near mode) and the stops shown.
     */
    private List<Stop> stops;
    private List<Stop> myData;
    private boolean newStops = false;
    private boolean near_activated = false;
    private String currentFilter = "";

    private StopsAdapter stopsAdapter;
    private LinesAdapter linesAdapter;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null || locationResult.getLastLocation() == null)
                return;
            // Only the first fix is used.
            locationClient.removeLocationUpdates(this);
            nearStops(locationResult.getLastLocation());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network, container, false);

        // Set first: the child fragments read it while their views are made.
        instance = new WeakReference<>(this);
        ((HomeTabsActivity) getActivity()).changeToSearchMenu();

        list_bt = (Button) view.findViewById(R.id.list_bt);
        map_bt = (Button) view.findViewById(R.id.map_bt);
        lines_bt = (Button) view.findViewById(R.id.lines_bt);
        near_bt = (Button) view.findViewById(R.id.near_stops);
        sep_list = (RelativeLayout) view.findViewById(R.id.sep_list);
        sep_map = (RelativeLayout) view.findViewById(R.id.sep_map);
        sep_lines = (RelativeLayout) view.findViewById(R.id.sep_lines);

        near_bt.setBackgroundResource(near_activated ? R.drawable.icon_nearme_on : R.drawable.icon_nearme_off);

        loadStops();

        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        mTabHost.setup();

        Bundle args = new Bundle();
        args.putString(FROM, TAG);

        TabManager mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
        mTabManager.addTab(mTabHost.newTabSpec("list").setIndicator(prepareTabView(inflater, R.drawable.search_icon_item)), NetworkStopList.class, args);
        mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(prepareTabView(inflater, R.drawable.search_icon_item)), NetworkMapFragment.class, args);
        mTabManager.addTab(mTabHost.newTabSpec("lines").setIndicator(prepareTabView(inflater, R.drawable.search_icon_item)), NetworkLineList.class, args);

        changeToTab("list");

        list_bt.setOnClickListener(v -> changeToTab("list"));
        map_bt.setOnClickListener(v -> changeToTab("map"));
        lines_bt.setOnClickListener(v -> changeToTab("lines"));
        near_bt.setOnClickListener(v -> toggleNear());

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationClient != null)
            locationClient.removeLocationUpdates(locationCallback);
    }

    private static View prepareTabView(LayoutInflater inflater, int drawableID) {
        View view = inflater.inflate(R.layout.tabs_layout, null);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(drawableID);
        return view;
    }

    /**
     * Shows one child tab and marks its button and separator, as NetworkActivity's changeTo*
     * methods do. The near button is for the stops, so the lines tab hides it.
     */
    private void changeToTab(String tag) {
        mTabHost.setCurrentTabByTag(tag);
        list_bt.setBackgroundResource(tag.equals("list") ? R.drawable.separador_lista_on : R.drawable.separador_lista_off);
        map_bt.setBackgroundResource(tag.equals("map") ? R.drawable.separador_mapa_on : R.drawable.separador_mapa_off);
        lines_bt.setBackgroundResource(tag.equals("lines") ? R.drawable.icon_linhas_on : R.drawable.icon_linhas_off);
        sep_list.setBackgroundResource(tag.equals("list") ? R.drawable.retangulo_branco_separador_selecionado : 0);
        sep_map.setBackgroundResource(tag.equals("map") ? R.drawable.retangulo_branco_separador_selecionado : 0);
        sep_lines.setBackgroundResource(tag.equals("lines") ? R.drawable.retangulo_branco_separador_selecionado : 0);
        near_bt.setVisibility(tag.equals("lines") ? View.GONE : View.VISIBLE);
    }

    //region - stops

    /**
     * The stops shown by the list and the map: after a filter, only the matching ones.
     */
    public List<Stop> getAllStops() {
        return myData;
    }

    public StopsAdapter getStopsAdapter() {
        if (stopsAdapter == null && myData != null)
            stopsAdapter = new StopsAdapter();
        return stopsAdapter;
    }

    public boolean hasNewStops() {
        return newStops;
    }

    public void setNewStops(boolean newStops) {
        this.newStops = newStops;
    }

    /**
     * Loads all stops (out of near mode) and applies the current filter again.
     */
    public void loadStops() {
        if (BusCore.isMateus())
            setBaseStops(Data.getInstance().getMateusStops());
        else
            setBaseStops(SharedObjects.getInstance().getAllStops());
    }

    /**
     * Called after a data update: the stops and the lines are read again.
     */
    public void refreshStops() {
        near_activated = false;
        if (near_bt != null)
            near_bt.setBackgroundResource(R.drawable.icon_nearme_off);
        // Dropped before loadStops, so that the filter it runs again reaches the new lines too.
        linesAdapter = null;
        loadStops();

        if (NetworkLineList.instance != null && NetworkLineList.instance.get() != null)
            NetworkLineList.instance.get().refreshCICInfo();
    }

    private void setBaseStops(List<Stop> base) {
        stops = base == null ? new ArrayList<>() : new ArrayList<>(base);
        showStops(new ArrayList<>(stops));
        if (!currentFilter.isEmpty())
            runFiltering(currentFilter);
    }

    private void showStops(List<Stop> data) {
        myData = data;
        newStops = true;
        if (stopsAdapter != null)
            stopsAdapter.notifyDataSetChanged();

        if (NetworkStopList.instance != null && NetworkStopList.instance.get() != null) {
            NetworkStopList.instance.get().setupList();
            NetworkStopList.instance.get().refreshList();
        }
        if (NetworkMapFragment.instance != null && NetworkMapFragment.instance.get() != null)
            NetworkMapFragment.instance.get().update();
    }

    /**
     * Narrows the stops to a line's stops when the text is the code of a line (and the profile
     * searches by line), or else to the stops whose name holds the text (accents and case
     * ignored); the line list to the lines whose code or name holds it (misc.LineAdapter's
     * filter). An empty text shows every stop and line again.
     */
    public void runFiltering(String constraint) {
        currentFilter = constraint == null ? "" : constraint.trim();

        if (NetworkStopList.instance != null && NetworkStopList.instance.get() != null && getStopsAdapter() != null)
            NetworkStopList.instance.get().showSearch();

        if (getStopsAdapter() != null)
            stopsAdapter.getFilter().filter(currentFilter);

        if (NetworkLineList.instance != null && NetworkLineList.instance.get() != null)
            NetworkLineList.instance.get().showSearch();
        getLinesAdapter().getFilter().filter(currentFilter, count -> {
            if (NetworkLineList.instance != null && NetworkLineList.instance.get() != null)
                NetworkLineList.instance.get().refreshList();
        });
    }

    /**
     * Near mode shows the stops nearest to the device with their distance; it needs the location
     * permission and a fix.
     */
    private void toggleNear() {
        if (near_activated) {
            near_activated = false;
            near_bt.setBackgroundResource(R.drawable.icon_nearme_off);
            if (locationClient != null)
                locationClient.removeLocationUpdates(locationCallback);
            loadStops();
        } else if (!Utils.hasLocationPermission(getActivity())) {
            Utils.requestLocationPermission(this, REQUEST_CODE_LOCATION_PERMISSION);
        } else {
            near_activated = true;
            near_bt.setBackgroundResource(R.drawable.icon_nearme_on);
            startLocation();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocation() {
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        locationClient.getLastLocation().addOnSuccessListener(getActivity(), location -> {
            if (location != null) {
                nearStops(location);
            } else {
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        });
    }

    private void nearStops(Location location) {
        if (near_activated)
            setBaseStops(SharedObjects.getInstance().getNearestStops(MAX_NEAREST, location));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            toggleNear();
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The stop rows of the list tab (with the distance in near mode); a stop opens its next
     * departures.
     */
    public class StopsAdapter extends BaseAdapter implements Filterable {

        @Override
        public int getCount() {
            return myData.size();
        }

        @Override
        public Stop getItem(int position) {
            return myData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Stop stop = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View vi = inflater.inflate(near_activated ? R.layout.near_list_item : R.layout.network_list_item, parent, false);

            if (near_activated) {
                TextView dist = (TextView) vi.findViewById(R.id.stop_distance);
                // Over 1000 m in kilometres with one decimal, else in whole metres.
                if (stop.getDistance() > 1000)
                    dist.setText(new DecimalFormat("##.#").format(stop.getDistance() / 1000) + "Km");
                else
                    dist.setText(new DecimalFormat("###").format(stop.getDistance()) + "m");
            }

            ((TextView) vi.findViewById(R.id.stop_name)).setText(stop.getName());

            vi.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), NextStopsActivity.class);
                intent.putExtra(NextStopsActivity.ORIGIN_STOP, stop);
                startActivity(intent);
            });
            return vi;
        }

        @Override
        public Filter getFilter() {
            final List<Stop> base = stops;
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String text = constraint.toString();
                    List<Stop> result = new ArrayList<>();
                    Line line = text.isEmpty() || !Config.getProfile().hasSearchByLine() ? null : Data.getInstance().getLineByCode(text);

                    if (line != null) {
                        // The stops of the line in both directions, in the order of the stops.
                        Set<Integer> lineStops = lineStopIds(line.getId());
                        for (Stop s : base)
                            if (lineStops.contains(s.getId()))
                                result.add(s);
                    } else {
                        String wanted = Utils.ignoreAccents(text.toLowerCase());
                        for (Stop s : base)
                            if (s.getName() != null && Utils.ignoreAccents(s.getName().toLowerCase()).contains(wanted))
                                result.add(s);
                    }

                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    showStops((List<Stop>) results.values);
                }
            };
        }
    }

    private static Set<Integer> lineStopIds(int lineId) {
        Set<Integer> ids = new HashSet<>();
        for (String direction : new String[]{"false", "true"}) {
            List<StopLine> stopLines = SharedObjects.getInstance().getStopLinesByLineMap().get(lineId + "|" + direction);
            if (stopLines != null)
                for (StopLine sl : stopLines)
                    ids.add(sl.getStop().getId());
        }
        return ids;
    }

    //endregion

    //region - lines

    public LinesAdapter getLinesAdapter() {
        if (linesAdapter == null)
            linesAdapter = new LinesAdapter(getActivity(), new ArrayList<>(SharedObjects.getInstance().getAllLines()));
        return linesAdapter;
    }

    /**
     * The line list: misc.LineAdapter's rows (the company code over its lines); a line opens
     * LineActivity as WelcomeActivity opens a favourite line, not from a search.
     */
    public class LinesAdapter extends LineAdapter<Object> {

        LinesAdapter(Context context, List<Line> lines) {
            super(context, R.layout.network_list_item, R.layout.network_list_item, R.id.stop_name, lines);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final Object item = getItem(position);
            if (item instanceof Line)
                view.setOnClickListener(v -> openLine((Line) item));
            return view;
        }
    }

    private void openLine(Line line) {
        Line inboundLine = Data.getInstance().getLine(line.getId(), true);
        Line outboundLine = Data.getInstance().getLine(line.getId(), false);

        Intent intent = new Intent(getActivity(), LineActivity.class);
        intent.putExtra(LineActivity.IS_SINGLE_TRIP, inboundLine == null || outboundLine == null);
        intent.putExtra(LineActivity.IS_RETURN, inboundLine == null);
        intent.putExtra(LineActivity.LINE, line.getId());
        intent.putExtra(LineActivity.IS_FROM_SEARCH, false);
        intent.putExtra(LineActivity.DEPARTURE_DATE, Calendar.getInstance());
        startActivity(intent);
    }

    //endregion
}

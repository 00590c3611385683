/*
 * Shows a list of stops, passed in the "stops" argument, through two tabs (a list child and a map
 * child) that two buttons switch between while restyling themselves and their separators. The
 * fragment keeps the full stop set and a matching names array, while myData holds the current,
 * possibly filtered, list that the adapter reads. A search filter matches names against the full
 * set, swaps myData, and then tells both child fragments to refresh. The children are reached
 * through their static weak references and are given this fragment's tag as their previous screen.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.TabManager;
import pt.beware.buscore.utils.Utils;

public class StopListFragment extends Fragment  {
	
	
	/**
	 * Static weak reference to the most recently created view of this fragment, set at the end of
	 * onCreateView; the filter reads the names array through it, and being weak it does not keep
	 * the fragment alive.
	 */
	public static WeakReference<StopListFragment> instance;
	
	private RelativeLayout	sep_list;
	private RelativeLayout	sep_map;
	private Button			list_bt;
	private Button			map_bt;
	private Drawable		list_item_bg;
	
	private TabHost			mTabHost;
	
	private TabManager mTabManager;
	/**
	 * The stops currently shown: it starts as the full argument list and is replaced by each
	 * published filter result, while stops keeps the full set.
	 */
	List<Stop> myData;
	
	private GoogleApiClient mLocationClient;
	private LocationRequest mLocationRequest;
	private boolean				gotLocation;
	
	/*
	 * Define the request code to send with a request for a
	 * version of Google Play services. Combined with the connection result error code,
	 * this allows retrieval of the error code if Google Play Services was unable to resolve the error
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	
	private Location	myLocation = null;
	
	public String currentFilter = "";
	
	private Timer	timer			= new Timer();
	
	private static String	TAG		= "StopListFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.operator_stops_list, container, false);
		
		//GET DATA FROM FRAGMENT BUNDLE
		myData = getArguments().getParcelableArrayList("stops");
		// The full set and its names, position for position, for the filter
		stops = myData;
		// The filter returns stops.get(i) for each matching name at index i, so this loop must
		// keep both in the same order.
		stopsArray = new String[stops.size()];
		for (int i = 0; i < stops.size(); i++)
			stopsArray[i] = stops.get(i).getName();
		
		//we don't have the location since we haven't checked it already on this activity
		gotLocation = false;
		
		list_bt = (Button) view.findViewById(R.id.list_bt);
		map_bt = (Button) view.findViewById(R.id.map_bt);
		
		// One drawable object, reused as the background of every list row in getView.
		list_item_bg = getResources().getDrawable(R.drawable.item_off);
		
		((HomeTabsActivity) getActivity()).changeToSearchMenu();
		
		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // A TabHost found by id must have setup() called before TabManager adds tabs to it.
        mTabHost.setup();
		
		Bundle bundle = new Bundle();
		bundle.putString("fromFragment", TAG);
		
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
		
		// The tag strings "list" and "map" are the ones the button listeners and
		// changeToList/changeToMap compare against, so renaming one here breaks switching; both
		// tabs use the same icon.
		mTabManager.addTab(mTabHost.newTabSpec("list").setIndicator(prepareTabView(getActivity(), R.drawable.search_icon_item)),
				NetworkStopList.class, null);
		mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(prepareTabView(getActivity(), R.drawable.search_icon_item)),
				NetworkMapFragment.class, null);
		
		sep_list = (RelativeLayout) view.findViewById(R.id.sep_list);
		sep_map = (RelativeLayout) view.findViewById(R.id.sep_map);
		
		// Starts on the list tab, so the buttons and separators are styled before the first click.
		changeToList();
		
		list_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already active does nothing, which avoids a redundant
				// switch and list setup.
				if (!mTabHost.getCurrentTabTag().equals("list"))
					changeToList();
			}
		});
		
		map_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mTabHost.getCurrentTabTag().equals("map"))
					changeToMap();
			}
		});
		
		// Assigned only after the names array and tabs exist, so the filter cannot reach this
		// instance before stopsArray is filled.
		instance = new WeakReference<StopListFragment>(this);
		
		return view;
	}
	
	
	//Set current tab
	public void onResume() {
		super.onResume();
		// Each time the fragment returns to the foreground, both children are given this
		// fragment's tag as their previous screen, and setupList is called on the list child.
		if (NetworkStopList.instance.get() != null) {
			NetworkStopList.instance.get().setPrevious(getTag());
			NetworkStopList.instance.get().setupList();
		}
		if (NetworkMapFragment.instance != null && NetworkMapFragment.instance.get() != null)
			NetworkMapFragment.instance.get().setPrevious(getTag());
	}
	
	public List<Stop> getStops() {
		return myData;
	}
	
	public void setStops(List<Stop> data) {
		myData = data;
	}
	
	public String[] getStopsArrayy() {
		return stopsArray;
	}
	
	private List<Stop>	stops;
	private String[]	stopsArray;

	/**
	 * Indexes the full set, not the filtered myData, so the position must come from stopsArray.
	 */
	public Stop getStopByIndex(int pos) {
		return stops.get(pos);
	}
	
	/**
	 * The chosen button and separator get the on or selected backgrounds, and the others get off
	 * or none; changeToList mirrors this for the list side.
	 */
	private void changeToMap() {
		mTabHost.setCurrentTabByTag("map");
		list_bt.setBackgroundResource(R.drawable.separador_lista_off);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_on);
		sep_map.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
		sep_list.setBackground(null);
		if (NetworkMapFragment.instance != null && NetworkMapFragment.instance.get() != null)
			NetworkMapFragment.instance.get().setPrevious(getTag());
	}
	
	private void changeToList() {
		mTabHost.setCurrentTabByTag("list");
		list_bt.setBackgroundResource(R.drawable.separador_lista_on);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_off);
		sep_map.setBackground(null);
		sep_list.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
		if (NetworkMapFragment.instance != null && NetworkStopList.instance.get() != null) {
			NetworkStopList.instance.get().setPrevious(getTag());
			NetworkStopList.instance.get().setupList();
		}
	}
	
	/**
	 * Inflates tabs_layout with no parent and puts the given drawable in its icon view, to serve
	 * as a custom tab indicator.
	 */
	private View prepareTabView(Context context, int drawableId) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
		ImageView fl = (ImageView) view.findViewById(R.id.icon);
		fl.setImageResource(drawableId);
		return view;
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Disconnecting the client invalidates it.
		if (mLocationClient != null)
			mLocationClient.disconnect();
	}
	
	/**
	 * Created lazily and then reused, so every caller shares one adapter and one filter.
	 */
	public StopsAdapter2 getAdapter() {
		if(adapter == null){
			adapter = new StopsAdapter2();
		}
		return adapter;
	}
	private StopsAdapter2 adapter;
	
	
	/**
	 * Reads through getStops(), so its count and rows always follow the current myData; filtering
	 * replaces myData rather than editing the adapter.
	 */
	public class StopsAdapter2 extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		
		
		
		/**
		 * Needs the fragment to be attached when it is built, since the inflater is only fetched
		 * when getActivity() is non-null.
		 */
		public StopsAdapter2() {
			if (getActivity() != null)
				mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return getStops().size();
		}
		
		@Override
		public Stop getItem(int position) {
			return getStops().get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final Stop stop = getStops().get(position);
			
			View vi = convertView;
			// Reuses a recycled row when one is offered and inflates network_list_item only
			// otherwise.
			if (convertView == null)
				vi = mInflater.inflate(R.layout.network_list_item, parent, false);
			
			((LinearLayout) vi.findViewById(R.id.row)).setBackground(list_item_bg);
			
			TextView stopName = (TextView) vi.findViewById(R.id.stop_name);
			stopName.setText(stop.toString());
			
			// Opens NextStopsActivity with the tapped Stop as ORIGIN_STOP; stop is final, so each
			// binding captures that row's stop, even when the row is reused.
			vi.setOnClickListener((v) -> {
                                Intent i = new Intent(getActivity(), NextStopsActivity.class);
                                i.putExtra(NextStopsActivity.ORIGIN_STOP, stop);
                                startActivity(i);
                        });
			return vi;
		}
		
		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the UI thread after performFiltering: it replaces myData with the
					// matches, then notifies this adapter and asks the list child and map child to
					// refresh.
					setStops ((List<Stop>) results.values);
					notifyDataSetChanged();
					if (NetworkStopList.instance != null && NetworkStopList.instance.get() != null) NetworkStopList.instance.get().refreshList();
					if (NetworkMapFragment.instance != null && NetworkMapFragment.instance.get() != null) NetworkMapFragment.instance.get().update();
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on the Filter's worker thread, so it only builds a result list and
					// touches no views.
					ArrayList<Stop> stops = getFilteredResults(constraint);
					
					FilterResults results = new FilterResults();
					results.values = stops;
					return results;
				}
				
				
				private ArrayList<Stop> getFilteredResults(CharSequence constraint) {
					ArrayList<Stop> stops = new ArrayList<Stop>();
					
					// Always matches against the full names array rather than the current results,
					// so widening a query brings back stops hidden by an earlier, narrower one.
					// Name and constraint are both lowercased and passed through
					// Utils.ignoreAccents before the substring test.
					String[] arrayy = StopListFragment.instance.get().getStopsArrayy();
					for (int i = 0; i < arrayy.length; ++i) {
						
						if (Utils.ignoreAccents(arrayy[i].toLowerCase()).contains(Utils.ignoreAccents(constraint.toString().toLowerCase()))) {
							stops.add(getStopByIndex(i));
						}
					}
					return stops;
				}
			};
		}
	};
}

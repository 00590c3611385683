/*
 * Shows the bus stop network in three tabs (a stop list, a map and a line list) hosted by a
 * TabManager, with buttons and separator bars that mark the chosen tab. LoadStops loads stops off
 * the UI thread into a full list and a parallel name array, then copies them into myData, the list
 * that StopsAdapter2 and the fragments display. The near button switches to nearest-stop mode: it
 * connects a Google location client, waits for a location and then reloads. A query passed to
 * runFiltering runs the adapter's filter, which replaces myData with the matches and asks the
 * fragments, reached through their static weak references, to redraw.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.fragments.NetworkLineList;
import pt.beware.buscore.fragments.NetworkMapFragment;
import pt.beware.buscore.fragments.NetworkStopList;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;
import pt.beware.buscore.profiles.BusProfile;
import pt.beware.buscore.utils.Utils;

/**
 * The activity is its own connection handler and location listener, so startGPS registers it for
 * both the client callbacks and the location updates.
 */
public class NetworkActivity extends BasicActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Bars under the tab buttons; after each tab switch exactly one gets the selected background
	 * and the other two are cleared.
	 */
	private RelativeLayout sep_list, sep_lines, sep_map;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private static String TAG = "NetworkFragment";
	private TabHost mTabHost;
	private TabManager mTabManager;
	private Button near_bt, list_bt, lines_bt, map_bt;
	private boolean near_activated = false;
	private Location myLocation = null;
	/**
	 * Names of the stops in stops, index for index; the filter matches against these names and
	 * takes the Stop at the same index.
	 */
	private String[] stopsArray = new String[0];
	/**
	 * stops holds the last full load; myData is what the adapter shows, either that load or the
	 * latest filter result.
	 */
	private List<Stop> stops, myData;
	private Drawable list_item_bg;
	/**
	 * Static weak reference so fragments and the filter can reach the current activity without
	 * keeping a destroyed one in memory.
	 */
	public static WeakReference<NetworkActivity> instance;
	/**
	 * The latest load, kept so cancelTask can stop it before a mode change starts another.
	 */
	private LoadStops task = null;
	private StopsAdapter2 adapter;
	public String currentFilter = "";
	private Timer timer = new Timer();
	/**
	 * Set once the first location update is handled, so later updates on this instance are
	 * ignored.
	 */
	private boolean gotLocation;

	private GoogleApiClient mLocationClient;
	private LocationRequest mLocationRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network);
		
		gotLocation =  false;

		// Instantiate the buttons
		if (Config.getProfile().hasSearchByLine()) {
			// With search by line the two buttons are bound to each other's views, so the lines
			// button takes the list button's place; the separator bars are swapped the same way
			// below.
			list_bt = (Button) findViewById(R.id.lines_bt);
			lines_bt = (Button) findViewById(R.id.list_bt);
		} else {
			list_bt = (Button) findViewById(R.id.list_bt);
			lines_bt = (Button) findViewById(R.id.lines_bt);
		}
		map_bt = (Button) findViewById(R.id.map_bt);

		// INVISIBLE keeps the button's space in the layout, so the other buttons do not shift.
		if (Config.getProfile().getOperatorID() == BusProfile.RODONORTE)
			lines_bt.setVisibility(View.INVISIBLE);

		near_bt = (Button) findViewById(R.id.near_stops);
		list_item_bg = getResources().getDrawable(R.drawable.item_off);

		// near_activated is still false on a new instance, so this check and the listener choice
		// at the end start in the off state.
		if (near_activated) {
			near_bt.setBackgroundResource(R.drawable.icon_nearme_on);
		} else {
			near_bt.setBackgroundResource(R.drawable.icon_nearme_off);
		}

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

		if (Config.getProfile().hasSearchByLine()) {

			// Only this branch passes arguments to the fragments, carrying TAG under fromFragment;
			// the other branch passes null.
			Bundle localF = new Bundle();
			localF.putString("fromFragment", TAG);

			mTabManager.addTab(mTabHost.newTabSpec("lines")
					.setIndicator(prepareTabView(this, R.drawable.search_icon_item)),
					NetworkLineList.class, localF);
			mTabManager.addTab(mTabHost.newTabSpec("map")
					.setIndicator(prepareTabView(this, R.drawable.search_icon_item)),
					NetworkMapFragment.class, localF);
			mTabManager.addTab(mTabHost.newTabSpec("list")
					.setIndicator(prepareTabView(this, R.drawable.search_icon_item)),
					NetworkStopList.class, localF);
			
			sep_lines = (RelativeLayout) findViewById(R.id.sep_list);
			sep_map = (RelativeLayout) findViewById(R.id.sep_map);
			sep_list = (RelativeLayout) findViewById(R.id.sep_lines);
			
			changeToLines();
		} else {
			mTabManager.addTab(mTabHost.newTabSpec("list")
					.setIndicator(prepareTabView(this, R.drawable.search_icon_item)),
					NetworkStopList.class, null);
			mTabManager.addTab(mTabHost.newTabSpec("map")
					.setIndicator(prepareTabView(this, R.drawable.search_icon_item)),
					NetworkMapFragment.class, null);
			mTabManager.addTab(mTabHost.newTabSpec("lines")
					.setIndicator(prepareTabView(this, R.drawable.search_icon_item)),
					NetworkLineList.class, null);
			
			sep_list = (RelativeLayout) findViewById(R.id.sep_list);
			sep_map = (RelativeLayout) findViewById(R.id.sep_map);
			sep_lines = (RelativeLayout) findViewById(R.id.sep_lines);

			changeToList();
		}

		list_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each button switches only when its tab is not already current, so a repeated tap
				// does nothing.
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

		lines_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mTabHost.getCurrentTabTag().equals("lines"))
					changeToLines();
			}
		});

		// Runs after the first changeToLines or changeToList and sets the near button from whether
		// the first added tab is current.
		if (mTabHost.getCurrentTab() == 0) {
			near_bt.setVisibility(View.VISIBLE);
		} else {
			near_bt.setVisibility(View.GONE);
		}

		if (near_activated)
			near_bt.setOnClickListener(unsort_action);
		else
			near_bt.setOnClickListener(sort_action);
		
		instance = new WeakReference<NetworkActivity>(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so coming back to the screen rebuilds the lists and drops any
		// filter result held in myData.
		loadStops();
	}

	public void loadStops() {
		task = new LoadStops();
		task.execute();
	}

	public boolean isNearActivated() {
		return near_activated;
	}

	/**
	 * Returns null until the first load has posted; loadStops only starts a background load and
	 * does not wait for it.
	 */
	public List<Stop> getStops() {

		if (myData == null)
			loadStops();

		return myData;
	}

	public void setStops(List<Stop> stops) {
		myData = stops;
	}

	public String[] getStopsArrayy() {
		return stopsArray;
	}

	/**
	 * Indexes stops, the full last load, not the filtered myData.
	 */
	public Stop getStopByIndex(int i) {
		return stops.get(i);
	}

	/**
	 * Builds a high-accuracy request and connects the client; no location is read until
	 * onConnected calls getLastLocation.
	 */
	private void startGPS() {
		// Create the LocationRequest object
		Utils.print("Initializing GPS");

		mLocationRequest = LocationRequest.create();
		
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		mLocationClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		mLocationClient.connect();
	}

	/**
	 * Uses the fused provider's cached fix if there is one and reloads with it; otherwise
	 * subscribes this activity for updates, which arrive in onLocationChanged. The returned value
	 * may be null.
	 */
	public Location getLastLocation() {

		Location last = LocationServices.FusedLocationApi
				.getLastLocation(mLocationClient);
		
		if (last != null) {
			myLocation = last;
			Utils.print("Last location: " + last.getLatitude() + " " + last.getLongitude());
			
			task = new LoadStops();
			task.execute();
		}
		else {
			Utils.print("Last location is null DO SOMETHING!!!!!");
			// Updates are asked for every 1000 ms, and arrive no more often than that.
			mLocationRequest.setInterval(1000);
			mLocationRequest.setFastestInterval(1000);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			LocationServices.FusedLocationApi.requestLocationUpdates(
			        mLocationClient, mLocationRequest, this);
		}
		return last;
	}

	/**
	 * Takes a location from an update; a null one goes to errorGettingNearPlaces, which does
	 * nothing, so the list stays as it was.
	 */
	public void getLastLocation(Location l) {
		
		myLocation = l;
		
		if (l != null) {
			Utils.print("Last location: " + myLocation.getLatitude() + " " + myLocation.getLongitude());
			new LoadStops().execute();
		} else {
			errorGettingNearPlaces();
		}
	}
	
	private void errorGettingNearPlaces() {
	}

	/**
	 * Turns near mode on: cancels any running load, flips the icon and listener, then starts
	 * location; the sorted load runs only once a location arrives.
	 */
	private View.OnClickListener sort_action = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			cancelTask();
			Utils.print("Sort list by location");
			near_activated = true;
			near_bt.setBackgroundResource(R.drawable.icon_nearme_on);
			near_bt.setOnClickListener(unsort_action);

			startGPS();
		}
	};

	private void cancelTask() {
		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a load
		// started in the old mode cannot overwrite the lists after the switch.
		if (task != null)
			task.cancel(true);
	}

	private View.OnClickListener unsort_action = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Turns near mode off and reloads the full stop list straight away, with no location
			// needed.
			cancelTask();
			Utils.print("Unsorting");

			near_activated = false;

			near_bt.setBackgroundResource(R.drawable.icon_nearme_off);
			near_bt.setOnClickListener(sort_action);

			task = new LoadStops();
			task.execute();
		}
	};

	/**
	 * This builds the new stops, list data and names on the background thread, then puts them in
	 * stops, myData and stopsArray, rebuilds the adapter and refreshes any live list and map
	 * fragments on the UI thread, so no reader sees them half filled.
	 */
	private class LoadStops extends AsyncTask<String, Void, String> {

		/**
		 * Results stay on the task until onPostExecute publishes them; doInBackground writes none
		 * of the activity's fields.
		 */
		private List<Stop> loadedStops, loadedData;
		private String[] loadedArray;

		@Override
		protected void onPostExecute(String res) {
			// The filter reads the names and the stops together on its own thread.
			synchronized (NetworkActivity.this) {
				stops = loadedStops;
				myData = loadedData;
				stopsArray = loadedArray;
			}
			// Replaces the adapter on each load, so the old adapter's Filter is no longer used for
			// new queries.
			adapter = new StopsAdapter2();
			
			if (NetworkStopList.instance != null && NetworkStopList.instance.get() != null) {
				NetworkStopList.instance.get().setupList();
				NetworkStopList.instance.get().refreshList();
			}
			
			if (NetworkMapFragment.instance != null && NetworkMapFragment.instance.get() != null)
				NetworkMapFragment.instance.get().update();
			
		}

		@Override
		protected String doInBackground(String... params) {

			loadedArray = new String[0];
			int i = 0;

			// near_activated and myLocation are read here on the worker thread.
			if (near_activated) {

				// Near mode asks SharedObjects for nearest stops with 20 and the current location,
				// and the names array follows the order of the list it returns.
				loadedStops = SharedObjects.getInstance().getNearestStops(20,
						myLocation);

				loadedArray = new String[loadedStops.size()];
				loadedData = new ArrayList<Stop>();

				for (Stop s : loadedStops) {
					loadedData.add(s);
					loadedArray[i++] = s.getName();
				}
			} else {
				// Otherwise loads the full set, taken from the Mateus list when BusCore.isMateus()
				// is true.
				if (BusCore.isMateus())
					loadedStops = Data.getInstance().getMateusStops();
				else
					loadedStops = Data.getInstance().getAllStops();
				
				// myData gets its own list instead of the one Data returned.
				loadedData = new ArrayList<Stop>();
				loadedArray = new String[loadedStops.size()];

				for (Stop s : loadedStops) {
					loadedData.add(s);
					loadedArray[i++] = s.getName();
				}
			}
			
			return null;
		}
	}

	/**
	 * Each changeTo method selects a tab and sets all three button icons and separator bars so
	 * only the chosen one shows as on; the near button shows for list and map and is hidden for
	 * lines.
	 */
	private void changeToMap() {
		mTabHost.setCurrentTabByTag("map");
		list_bt.setBackgroundResource(R.drawable.separador_lista_off);
		lines_bt.setBackgroundResource(R.drawable.icon_linhas_off);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_on);
		
		sep_map.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
		sep_lines.setBackground(null);
		sep_list.setBackground(null);

		near_bt.setVisibility(View.VISIBLE);
	}

	private void changeToList() {
		mTabHost.setCurrentTabByTag("list");
		list_bt.setBackgroundResource(R.drawable.separador_lista_on);
		lines_bt.setBackgroundResource(R.drawable.icon_linhas_off);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_off);
		
		sep_map.setBackground(null);
		sep_lines.setBackground(null);
		sep_list.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);

		near_bt.setVisibility(View.VISIBLE);
	}

	private void changeToLines() {
		mTabHost.setCurrentTabByTag("lines");
		list_bt.setBackgroundResource(R.drawable.separador_lista_off);
		lines_bt.setBackgroundResource(R.drawable.icon_linhas_on);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_off);

		sep_map.setBackground(null);
		sep_list.setBackground(null);
		sep_lines.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
		
		near_bt.setVisibility(View.GONE);
	}

	/**
	 * Inflates a tab indicator with no parent and sets its icon; every tab added here uses the
	 * same search icon.
	 */
	private View prepareTabView(Context context, int drawableID) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout,
				null);
		ImageView img = (ImageView) view.findViewById(R.id.icon);
		img.setImageResource(drawableID);
		return view;
	}

	@Override
	public void onConnected(Bundle arg0) {
		getLastLocation();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onLocationChanged(Location l) {
		
		// Only the first update is used: updates are removed at once and gotLocation blocks any
		// already queued. getLastLocation(l) starts a load itself, and another LoadStops follows.
		if (!gotLocation) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
			        mLocationClient, this);
			getLastLocation(l);
			new LoadStops().execute();
			gotLocation = true;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		// Shows the Play services installer dialog only when the services are missing; other
		// connection failures get no handling here.
		if (!GooglePlay.isAvailable(this)) {
			GooglePlay.displayGooglePlayInstallerDialog(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// mLocationClient stays null until near mode has been turned on once.
		if (mLocationClient != null)
			mLocationClient.disconnect();
	}

	public StopsAdapter2 getAdapter() {
		// Built on demand so fragments can ask for it before the first load finishes; each
		// finished load then replaces it.
		if (adapter == null)
			adapter = new StopsAdapter2();
		return adapter;
	}

	/**
	 * Filtering is asynchronous: filter() queues the query and publishResults later swaps in the
	 * matches. adapter is set only by getAdapter or a finished load.
	 */
	public void runFiltering(final CharSequence constraint) {

		timer.cancel();

		currentFilter = constraint.toString();

		adapter.getFilter().filter(constraint);

		if (NetworkStopList.instance != null && NetworkStopList.instance.get() != null)
			NetworkStopList.instance.get().showSearch();
		
		if (NetworkLineList.instance != null && NetworkLineList.instance.get() != null)
			NetworkLineList.instance.get().refreshList();
	}

	/**
	 * Draws myData rows; count, item and view all go through getStops, so whatever a filter or
	 * load put in myData shows on the next redraw.
	 */
	public class StopsAdapter2 extends BaseAdapter implements Filterable {

		private LayoutInflater mInflater;

		public StopsAdapter2() {
			super();
			mInflater = (LayoutInflater) NetworkActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return NetworkActivity.this.getStops().size();
		}

		@Override
		public Stop getItem(int position) {
			return NetworkActivity.this.getStops().get(position);
		}

		@Override
		public long getItemId(int id) {
			// Uses the position as the id, so an id points to a different stop after filtering.
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final Stop s = NetworkActivity.this.getStops().get(position);
			final String stopName = s.getName();

			View vi = convertView;
			double distance = s.getDistance();
			// The row layout is chosen only when a new view is inflated; near mode uses a layout
			// with a distance field.
			if (convertView == null) {
				if (NetworkActivity.this.isNearActivated())
					vi = mInflater.inflate(R.layout.near_list_item, parent,
							false);
				else
					vi = mInflater.inflate(R.layout.network_list_item, parent,
							false);

			}

			if (NetworkActivity.this.isNearActivated()) {
				TextView dist = (TextView) vi.findViewById(R.id.stop_distance);
				DecimalFormat df;

				// Example: 1530 m becomes 1.53 and shows as 1.5Km; 850.4 m shows as 850m; exactly
				// 1000 stays in metres as 1000m.
				if (distance > 1000) {
					df = new DecimalFormat("##.#");
					distance = distance / 1000;
					dist.setText(df.format(distance) + "Km");
				} else {
					df = new DecimalFormat("###");
					dist.setText(df.format(distance) + "m");
				}
			}

			LinearLayout header = (LinearLayout) vi.findViewById(R.id.row);
			header.setBackground(list_item_bg);

			TextView tt = (TextView) vi.findViewById(R.id.stop_name);
			tt.setText(stopName);

			// Each bind sets a new listener holding this row's stop, so a recycled view opens the
			// stop it now shows.
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NetworkActivity.this,
							NextStopsActivity.class);
					intent.putExtra(NextStopsActivity.ORIGIN_STOP, s);
					startActivity(intent);
				}
			});

			return vi;
		}

		private Filter filter;

		@Override
		public Filter getFilter() {

			// One Filter for the adapter, so a new query cancels the one still pending.
			// performFiltering runs on a worker thread, and publishResults runs on the UI thread.
			if (filter != null)
				return filter;
			return filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						Filter.FilterResults results) {

					// results.values becomes myData; an empty list clears the shown rows.
					NetworkActivity.this.setStops((List<Stop>) results.values);
					StopsAdapter2.this.notifyDataSetChanged();

					if (NetworkStopList.instance != null && NetworkStopList.instance.get() != null)
						NetworkStopList.instance.get().refreshList();

					if (NetworkMapFragment.instance != null && NetworkMapFragment.instance.get() != null)
						NetworkMapFragment.instance.get().update();
				}

				@Override
				protected Filter.FilterResults performFiltering(
						CharSequence constraint) {

					List<Stop> filteredResults = getFilteredResults(constraint);
					Filter.FilterResults fRes = new Filter.FilterResults();
					fRes.values = filteredResults;
					return fRes;
				}

				private List<Stop> getFilteredResults(CharSequence constraint) {

					List<Stop> temp = new ArrayList<Stop>();

					// With line search a non-empty query is read as a line code, e.g. "12" gives
					// code 12, then its line id, then the stop lines stored under key id +
					// "|false", each mapped to its Stop. A non-number or a line with no stops
					// shows the invalid line toast and yields an empty list.
					if (Config.getProfile().hasSearchByLine()
							&& !constraint.equals("")) {
						try {
							int lineCode = Integer.parseInt(constraint
									.toString());
							int id = Data.getInstance().getLineByCode(lineCode)
									.getId();

							List<StopLine> stopLines = SharedObjects
									.getInstance().getStopLinesByLineMap()
									.get("" + id + "|false");

							// Throwing NumberFormatException sends an empty line down the same
							// toast path as a bad number.
							if (stopLines.size() == 0)
								throw new NumberFormatException("empty line list");
							
							for (StopLine s : stopLines) {
								temp.add(SharedObjects.getInstance()
										.getAllStopsMap()
										.get(s.getStop().getId()));
							}
						} catch (NumberFormatException e) {
							Toast.makeText(BasicActivity.getContext(), getResources().getString(R.string.invalid_line), Toast.LENGTH_SHORT).show();
						}
					} else {
						// Matches by name: both sides are lower-cased and passed through
						// Utils.ignoreAccents, then checked for a substring. Query TRO becomes
						// tro, found in centro, so the stop at that index is kept. An empty query
						// keeps every stop, in load order.
						String[] stops;
						List<Stop> all;
						// Names and stops of the same load: a reload replaces both on the UI thread.
						synchronized (NetworkActivity.this) {
							stops = NetworkActivity.instance.get()
									.getStopsArrayy();
							all = NetworkActivity.this.stops;
						}

						for (int i = 0; i < stops.length; i++) {
							if (Utils.ignoreAccents(stops[i].toLowerCase())
									.contains(
											Utils.ignoreAccents(constraint
													.toString().toLowerCase())))
								temp.add(all.get(i));

						}
					}

					return temp;
				}
			};

		}
	}
}

/*
 * Shows one bus line in two tabs, a stop spine and a map, and lets the user start a direct-trip
 * schedule search between two zones on that line. onCreate reads the line id, dates and direction
 * flags from the intent extras, resolves the Line from the shared all-lines map and loads its
 * stops for the chosen direction, which callers then read back through the public getters.
 * switchToReturnTrip rebuilds the stop list for the other direction. setOriginZone and
 * setDestinationZone must both be called before startGetSchedulesTask, which checks connectivity
 * off the main thread, then fetches trips and opens SearchResultsActivity when any come back.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.domain.ThreadResponse;
import pt.beware.buscore.fragments.LineMap;
import pt.beware.buscore.fragments.LineSpine;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.utils.Utils;

public class LineActivity extends BasicActivity {
	/**
	 * Intent extra keys read in onCreate: LINE carries an int line id, the two date keys carry
	 * serialized Calendar objects and the rest carry booleans.
	 */
	public static final String LINE = "line";
	public static final String IS_FROM_SEARCH = "is_from_search";
	public static final String DEPARTURE_DATE = "departure_date";
	public static final String RETURN_DATE = "return_date";
	public static final String IS_SINGLE_TRIP = "is_single_trip";
	public static final String IS_RETURN = "is_return";


	private Line line;
	/**
	 * Selects which direction's stops are listed; it is passed to Line.getStops in onCreate and
	 * forms the direction part of the stop-line map key in switchToReturnTrip.
	 */
	public boolean isReturn = false;

	public boolean isReturn() {
		return isReturn;
	}

	private boolean isFavourite;
	private MenuItem favoriteItem;

	private TabHost mTabHost;
	private TabManager mTabManager;
	private int lineId;
	private Calendar originDate;
	private Calendar returnDate;
	public boolean isFromSearch;
	public boolean isSingleTrip;

	/**
	 * Only read and written through hasShownWarning and setShownWarning; the activity itself never
	 * sets it, so it stays false until a caller does.
	 */
	private boolean hasShownAWarning = false;

	public boolean hasShownWarning() {
		return hasShownAWarning;
	}

	public void setShownWarning(boolean hasShownAWarning) {
		this.hasShownAWarning = hasShownAWarning;
	}


	/**
	 * Builds a tab indicator by inflating tabs_layout without a parent and putting the given
	 * drawable into its icon view.
	 */
	private static View prepareTabView(Context c, int icon) {
		View view = LayoutInflater.from(c).inflate(R.layout.tabs_layout, null);
		ImageView img = (ImageView) view.findViewById(R.id.icon);
		img.setImageResource(icon);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_lines_tracking);

		// save variables
		this.isFromSearch = this.getIntent().getExtras().getBoolean(LineActivity.IS_FROM_SEARCH);
		// The launching intent must carry extras, because getExtras() is dereferenced directly; a
		// missing boolean reads as false and a missing LINE reads as 0.
		this.lineId = this.getIntent().getExtras().getInt(LineActivity.LINE);
		// The caller must store Calendar instances under the date keys or these casts throw
		// ClassCastException; a missing key gives null.
		this.originDate = (Calendar) this.getIntent().getExtras().getSerializable(LineActivity.DEPARTURE_DATE);
		this.returnDate = (Calendar) this.getIntent().getExtras().getSerializable(LineActivity.RETURN_DATE);
		this.isSingleTrip = this.getIntent().getExtras().getBoolean(LineActivity.IS_SINGLE_TRIP);
		this.isReturn = this.getIntent().getExtras().getBoolean(LineActivity.IS_RETURN, false);

		// The line must already be in the shared all-lines map; a miss leaves line null, and the
		// later line.getStops call then throws.
		this.line = SharedObjects.getInstance().getAllLinesMap().get(this.lineId);

		// setup tabhost
		this.mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added, because this TabHost is found with
		// findViewById.
		mTabHost.setup();

		// The favourite state is looked up only when the profile allows search by line, the same
		// condition under which the menu toggle is created; otherwise isFavourite stays false.
		if (Config.getProfile().hasSearchByLine())
			this.isFavourite = Data.getInstance().isFavorite(this.line.getCompanyId());

		// The initial stop list comes from the line itself for the direction given in the intent;
		// switchToReturnTrip later rebuilds it from the shared stop-line map instead.
		this.lineStops = line.getStops(this.isReturn);
		this.mTabManager = new TabManager(this, this.mTabHost, R.id.realtabcontent);
		// Tab order fixes the indices, spine first and map second, and the tags "spine" and "map"
		// are the values setCurrentTabByTag can select.
		this.mTabManager.addTab(this.mTabHost.newTabSpec("spine").setIndicator(LineActivity.prepareTabView(this, R.drawable.spine_icon_item)), LineSpine.class, null);
		this.mTabManager.addTab(this.mTabHost.newTabSpec("map").setIndicator(LineActivity.prepareTabView(this, R.drawable.map_icon_item)), LineMap.class, null);

		// On recreation, the tab tag saved under the key "tab" is selected again.
		if (savedInstanceState != null)
			this.mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		else
			this.mTabHost.setCurrentTabByTag("search");

		// Setup Toolbar
		this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
		// Clearing the built-in title leaves the custom toolbar_title view as the only heading.
		this.getSupportActionBar().setTitle(null);

		// Back Button Listener
		final LineActivity activity = this;
		ImageView backButton = (ImageView) this.findViewById(R.id.toolbar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();		
			}
			
		});

		// Title
		TextView title = (TextView) this.findViewById(R.id.toolbar_title);
		// The heading is the line's company id with a leading space, passed through
		// capitalizeFirstLetter.
		title.setText(Utils.capitalizeFirstLetter(" " + this.line.getCompanyId()));
	}

	/**
	 * Adds the favourite toggle only under the search-by-line profile; returning true shows the
	 * menu even when no item was added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Config.getProfile().hasSearchByLine()) {
			favoriteItem = menu.add("Favorite");
			favoriteItem.setIcon(this.isFavourite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);
			final LineActivity activity = this;
			favoriteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// The flag is flipped first, then persisted through Data and reflected in the
					// icon, so storage and icon both follow the new value; a short dialog with a
					// star icon confirms the change.
					activity.isFavourite = !activity.isFavourite;
					if (activity.isFavourite)
						Data.getInstance().createFavorite(activity.line.getCompanyId());
					else
						Data.getInstance().deleteFavorite(activity.line.getCompanyId());
					item.setIcon(activity.isFavourite ? R.drawable.selector_favorites_on : R.drawable.selector_favorites_off);

					if (activity.isFavourite)
						activity.showProcessingDialog(activity.getResources().getString(R.string.favorite_added), R.drawable.star, 1);
					else
						activity.showProcessingDialog(activity.getResources().getString(R.string.favorite_removed), R.drawable.star2, 1);
					return false;
				}
			});
			favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}


	public void switchToReturnTrip(boolean reverse) {
		this.isReturn = reverse;

		// re-order stops
		this.lineStops = new ArrayList<Stop>();
		List<StopLine> stops = SharedObjects.getInstance().getStopLinesByLineMap().get(this.line.getId() + "|" + reverse);
		if (stops == null)
			return;

		for (StopLine sl : stops)
			this.lineStops.add(SharedObjects.getInstance().getAllStopsMap().get(sl.getStop().getId()));
	}

	public Line getLine() {
		return this.line;
	}	

	public boolean isFromSearch() {
		return this.isFromSearch;
	}

	/* Stops -------------------------------- */
	private List<Stop> lineStops;

	public List<Stop> getLineStops() {
		return this.lineStops;
	}

	/* Getting Schedules ---------------------- */
	private OperatorZone originZone;
	private OperatorZone destinationZone;

	/**
	 * Resolves the zone from the shared zones map by the stop's zone id instead of keeping the
	 * stop's own zone reference; an unknown id stores null.
	 */
	public void setOriginZone(Stop stop) {
		this.originZone = SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId()); 
	}

	public void setDestinationZone(Stop stop) {
		this.destinationZone = SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId()); 
	}

	/**
	 * Shows the waiting dialog first, and every outcome of the task either dismisses it or turns
	 * it into a no-results, error or no-internet message. Both zones must be set beforehand,
	 * because onPostExecute calls getId on them.
	 */
	public void startGetSchedulesTask() {
		this.showProcessingDialog(this.getResources().getString(R.string.main_search_waiting));
		(new CheckInternetAndGetSchedules()).execute();
	}

	/**
	 * The connectivity check runs in doInBackground, and the trip fetch itself is started from
	 * onPostExecute on the main thread.
	 */
	private class CheckInternetAndGetSchedules extends AsyncTask<Void, Void, Boolean> {
		Handler scheduleHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String type = (String) msg.getData().get("type");

				if (type.equals("response")) {
					ThreadResponse response = (ThreadResponse) msg.getData().get("response");
					
					if (response != null) {
						if (response.isSuccess()) {
							// if we have results, show them in a SearchResultsActivity, otherwise show an error
							if (SharedObjects.getInstance().getTrips().size() > 0) {
								// show the results
								Intent i = new Intent(LineActivity.this, SearchResultsActivity.class);
								SearchParameters params = new SearchParameters();
								params.setDateDeparture(originDate);
								params.setOriginOperatorZone(originZone);
								params.setDestinationOperatorZone(destinationZone);
								params.setOriginStop(null);
								params.setDestinationStop(null);
								params.setLine(line);
								params.setOnlyDirect(true);
								
								i.putExtra("params", params);
								i.putExtra("line_code", line != null ? line.getCompanyId() : null);
								startActivity(i);
								dismissProcessingDialog();
							} else
								changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_no_results), 1);
						} else {
							changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_error), 1);
						}
					} else
						changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_error), 1);
				}
			}
		};

		/**
		 * Runs on the AsyncTask worker thread, so the connectivity check does not block the UI.
		 */
		protected Boolean doInBackground(Void... params) {
			return Utils.isInternetAvailable();
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				Calendar startDate = Calendar.getInstance();

				// reset hour
				startDate.set(Calendar.HOUR_OF_DAY, 0);
				startDate.set(Calendar.MINUTE, 0);
				startDate.set(Calendar.SECOND, 0);
				startDate.set(Calendar.MILLISECOND, 0);
				startDate.set(Calendar.HOUR, 0);

				BusServices services = new BusServices(LineActivity.this);
				// getTrips subscribes on the io scheduler and delivers on the main thread, so the
				// callbacks can start activities and update the dialog directly. The true argument
				// matches setOnlyDirect(true) in the parameters built below, and a null line sends
				// a null line code.
				services.getTrips(originZone.getId(), destinationZone.getId(), true, line != null ? line.getCompanyId() : null, originDate)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(
						tripList -> {
							Utils.print("tripList SUCCESS");
							
							// An empty list counts as no results rather than an error. Only a
							// non-empty list opens SearchResultsActivity, with both stops left
							// null so that the date, the two zones and the line describe the
							// search.
							if (tripList.size() > 0) {
								// show the results
								Intent i = new Intent(LineActivity.this, SearchResultsActivity.class);
								SearchParameters params = new SearchParameters();
								params.setDateDeparture(originDate);
								params.setOriginOperatorZone(originZone);
								params.setDestinationOperatorZone(destinationZone);
								params.setOriginStop(null);
								params.setDestinationStop(null);
								params.setLine(line);
								params.setOnlyDirect(true);
								
								i.putExtra("params", params);
								i.putExtra("line_code", line != null ? line.getCompanyId() : null);
								startActivity(i);
								// The dialog is dismissed only after startActivity, so it stays up
								// until the results screen is launched.
								dismissProcessingDialog();
							} else
								changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_no_results), 1);
						},
						
						error -> {
							Utils.print("tripList ERROR");
							
							// Any error emitted by getTrips ends in the generic search error
							// message.
							changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_error), 1);
						}
						);
			} else {
				// Without connectivity no request is made, and the dialog shows the no-internet
				// message instead.
				changeProcessingDialog(R.drawable.cross, getResources().getString(R.string.main_search_no_internet), 1);
			}			
		}	
	}
}

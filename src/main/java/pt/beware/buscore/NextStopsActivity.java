/*
 * Shows the upcoming departures at one bus stop as a list, grouped by line, direction and
 * destination, next to a map fragment, and refreshes them by polling. onCreate reads the origin
 * stop, an optional fallback stop list, the line and the destination filters from the intent, then
 * onResume posts UpdateStopTimesRunnable. That runnable calls BusServices and routes the result to
 * nextStopTimesSuccess or nextStopTimesError, and each of these reposts the runnable after DELAY.
 * onPause and onStop remove the pending runnable and dispose the request, so polling only runs
 * while the screen is in front. highlightedStopTimeId is shared between the list rows and the
 * find-bus map, so a tapped ETA is highlighted in both.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.NextStop;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopPoint;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.fragments.FindBusMapFragment;
import pt.beware.buscore.fragments.StopMapFragment;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.services.BusServices;
import pt.beware.buscore.utils.Utils;

public class NextStopsActivity extends BasicActivity
{
	/**
	 * Intent extra keys that callers use to set the stop, the destination and the line filters
	 * read in onCreate.
	 */
	public static String ORIGIN_STOP = "origin_stop";
	public static String DESTINATION_STOP_ID = "destination_stop_id";
	public static String DESTINATION_OPERATOR_ZONE_ID = "destination_operator_zone_id";
	public static String LINE_CODE = "line_code";
	public static String LINE_IS_GOING = "line_is_going";
	public static String ORIGIN_STOP_LIST = "origin_stop_list";

	Stop stop;
	private List<Stop> originStopList;
	String lineCode;
	boolean isGoing;
	boolean filterOrientacion;
	/**
	 * Holds -1 when no destination was passed; UpdateStopTimesRunnable uses -1 to tell this filter
	 * is off.
	 */
	int destinationStopId;
	boolean destinationIsOperatorZone;

	private int stopIndex;
	private ListView list;
	private StopsTimesAdapter adapter;
	private TextView error_tv;
	private List<NextStop> nextStops;
	/**
	 * Always left empty here: onCreate creates it, but nextStopTimesSuccess fills only a local
	 * map.
	 */
	private SparseArray<StopTime> currentStopTimeMap;
	/**
	 * ETA stop times from the previous successful poll. Set to null on a stop change so the next
	 * poll does not compute removals against the old stop.
	 */
	private List<StopTime> currentStopTimeIsEtaList;

	private Handler repetitionHandler;
	private boolean isFirstSearch;

	private int highlightedStopTimeId;

	private TextView toolbarTitle;
	private GoogleMap map;
	private MarkerOptions marker;

	SupportMapFragment mapFragment;

	Disposable disposable;
	BusServices busServices;

	private Handler serviceResposeHandler;
	private boolean keep_rotation = true;

	/**
	 * Polling interval in milliseconds, 20 * 1000 = 20 seconds, used by every repost of the
	 * runnable.
	 */
	private static int DELAY = 20 * 1000;

	/**
	 * The runnable reads this activity's package-private fields (stop, lineCode, destination
	 * flags, busServices) and writes disposable.
	 */
	private Runnable updateStopTimesRunnable = new UpdateStopTimesRunnable(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final NextStopsActivity activity = this;

		setContentView(R.layout.activity_next_stops);
		isFirstSearch = true;

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");

		findViewById(R.id.toolbar_back).setOnClickListener(view -> activity.finish());

		toolbarTitle = findViewById(R.id.toolbar_title);

		TextView eta_label = (TextView) findViewById(R.id.eta_label);
		TextView eta_selected_label = (TextView) findViewById(R.id.eta_selected_label);

		if ( !Config.getProfile().hasETA() )
		{
			eta_label.setVisibility(View.GONE);
			eta_selected_label.setVisibility(View.GONE);
		}

		error_tv = findViewById(R.id.no_next_trips);
		error_tv.setVisibility(View.GONE);

		Intent i = getIntent();
		stopIndex = 0;

		stop = i.getParcelableExtra(ORIGIN_STOP);
		originStopList = i.getParcelableArrayListExtra(ORIGIN_STOP_LIST);

		// A passed stop list overrides ORIGIN_STOP with its first entry. In the find-bus profile a
		// single stop is wrapped in a list, so the map gets "stop_list" and the fallback logic
		// sees one candidate.
		if ( originStopList != null)
			stop = originStopList.get(stopIndex);
		else if ( Config.getProfile().hasFindBus() )
		{
			originStopList = new ArrayList<Stop>();
			originStopList.add(stop);
		}

		lineCode = i.getStringExtra(LINE_CODE);

		destinationStopId = i.getIntExtra(DESTINATION_STOP_ID, -1);
		// If neither destination extra is present, the id stays -1 and destinationIsOperatorZone
		// is true. The runnable ignores that flag whenever the id is -1.
		if (destinationStopId == -1)
		{
			destinationStopId = i.getIntExtra(DESTINATION_OPERATOR_ZONE_ID, -1);
			destinationIsOperatorZone = true;
		}

		if (lineCode != null)
		{
			// The direction filter is applied only when the caller explicitly passed
			// LINE_IS_GOING, so the default of true never takes effect.
			filterOrientacion = i.hasExtra(LINE_IS_GOING);
			if (filterOrientacion)
				isGoing = i.getBooleanExtra(LINE_IS_GOING, true);
		}
		list = findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		toolbarTitle.setText(stop.getName());

		Bundle bundle = new Bundle();
		// The map fragment gets either the whole candidate stop list or the single stop, under the
		// keys "stop_list" or "stop".
		if( originStopList != null )
			bundle.putParcelableArrayList("stop_list", (ArrayList<? extends Parcelable>) originStopList);
		else
			bundle.putParcelable("stop", stop);

		if (findViewById(R.id.fragment_container) != null)
		{
			// A recreated screen (a rotation) takes back the map fragment that the fragment
			// manager restored, instead of adding a second one.
			if (savedInstanceState != null)
				mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			else
			{
				nextStops = null;
				if( Config.getProfile().hasFindBus() )
					mapFragment = new FindBusMapFragment();
				else
					mapFragment = new StopMapFragment();

				mapFragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment).commit();
			}
		}

		nextStops = new ArrayList<>();

		adapter = new StopsTimesAdapter(this, nextStops);
		list.setAdapter(adapter);

		currentStopTimeMap = new SparseArray<>();
		busServices = new BusServices(this);
		repetitionHandler = new Handler();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Utils.print("Destroying!");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Utils.print("Starting!");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Drops any pending refresh so no request is started while the activity is not visible.
		if ( repetitionHandler != null )
		{
			repetitionHandler.removeCallbacks(updateStopTimesRunnable);
			Utils.print("callbacks removed");
		}

		Utils.print("Stopping!");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Utils.print("Resuming!");
		showProcessingDialog(getResources().getString(R.string.loading_stop_info));

		if( repetitionHandler == null )
			repetitionHandler = new Handler();

		// Removing before posting keeps exactly one polling chain, even if a delayed post from
		// before the pause survived.
		repetitionHandler.removeCallbacks(updateStopTimesRunnable);
		repetitionHandler.post(updateStopTimesRunnable);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	/**
	 * Builds one row per NextStop with a chip for each StopPoint. ETA chips are clickable in order
	 * to select a bus, and the row gets a selected background when one of its chips matches
	 * highlightedStopTimeId.
	 */
	public class StopsTimesAdapter extends ArrayAdapter<NextStop>
	{
		private final Context context;
		private List<NextStop> values;

		private boolean viewCreated = false;

		public StopsTimesAdapter(Context context, List<NextStop> values)
		{
			super(context, R.layout.stop_info_list_item, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final NextStop nextStop = values.get(position);
			View rowView;

			if( convertView != null )
				rowView = convertView;
			else
				rowView = inflater.inflate(R.layout.stop_info_list_item, parent, false);

			final LinearLayout line = rowView.findViewById(R.id.layout_line_id);

			TextView lineNameView = rowView.findViewById(R.id.line_name);
			LinearLayout item_stop_time = rowView.findViewById(R.id.schedules);

			// Recycled rows still hold chips from their previous item, so they are cleared before
			// the chips are added again.
			item_stop_time.removeAllViews();

			if( Config.getProfile().hasFindBus() )
				line.setOnClickListener(view -> {
					if ( !nextStop.hasETA() )
						return;
					Log.d("NextStopsActivity", "line is clicked");
					// A tap on the row selects the bus of its first stop point, because the row's
					// stop points are read at index 0.
					highlightedStopTimeId = values.get(position).getStopPointList().get(0).getTimeId();
					colorBus(highlightedStopTimeId);
					notifyDataSetChanged();
				});

			View child = null;
			boolean color = false;
			int i = 0;
			for (int j = 0; j < nextStop.getStopPointList().size(); j++)
			{
				StopPoint scheduledPoint = nextStop.getStopPointList().get(j);

				// Inflated without a parent, so the chip gets explicit layout params below.
				child = inflater.inflate(R.layout.time_item, null);
				TextView schedule = child.findViewById(R.id.stop_hour1);
				String hour = scheduledPoint.getHour();
				// Trims seconds from plain times, e.g. "14:35:00" becomes "14:35". ETA times carry
				// the "*" appended in createNextStopList, so "14:35:00*" is kept whole.
				if (hour.length() > 5 && !hour.contains("*"))
					hour = hour.substring(0, 5);

				schedule.setText(hour);

				if (scheduledPoint.isETA())
				{
					if (scheduledPoint.getTimeId() == highlightedStopTimeId)
					{
						schedule.setBackgroundResource(R.drawable.shape_label_eta_selected_color);
						schedule.setTextColor(getResources().getColor(R.color.list_eta_text_color));
						color = true;
					}
					else
					{
						schedule.setBackgroundResource(R.drawable.shape_label_eta_simple_color);
						schedule.setTextColor(getResources().getColor(R.color.list_eta_text_color));
					}
				}
				else
				{
					schedule.setBackgroundResource(R.drawable.shape_label_main_labels_color);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
						.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Only chips after the first get a 20 px left margin, which spaces them apart
				// without indenting the row.
				if ( i != 0 )
					params.leftMargin = 20;

				child.setLayoutParams(params);

				// Only ETA chips react to taps: the tap sets the shared highlight, recolours the
				// bus on the map and redraws the list so the old highlight disappears.
				child.setOnClickListener(view -> {
					if (!scheduledPoint.isETA())
						return;
					highlightedStopTimeId = scheduledPoint.getTimeId();
					colorBus(highlightedStopTimeId);
					notifyDataSetChanged();
					if (Config.getProfile().isStaging())
						Toast.makeText(context, scheduledPoint.getPlannedHour(), Toast.LENGTH_SHORT).show();
				});

				item_stop_time.addView(child);
				i++;
			}

			// color is true when any chip in this row matched the highlighted time id.
			if (color)
				line.setBackgroundColor(getResources().getColor(R.color.item_eta_selected));
			else
				line.setBackgroundColor(getResources().getColor(R.color.light_grey));

			// If the line is not found, the title falls back to the destination stop's name or the
			// zone's name, depending on the operator.
			Line line_obj = SharedObjects.getInstance().getAllLinesMap().get(nextStop.getLineId());

			String nextStopItemTitle = "";

			Stop destinationStop = nextStop.getDestinationStop();

			if( destinationStop != null )
			{
				if (line_obj == null)
				{
					Utils.print("Couldn't get line " + nextStop.getLineId() + " from database.");
					if ( BusCore.isTransdev() )
						nextStopItemTitle = destinationStop.toString();
					else
					{
						OperatorZone zone = SharedObjects.getInstance().getAllZonesMap().get(destinationStop.getZoneId());
						nextStopItemTitle =  zone == null ? "" : zone.getName();
					}
				}
				else
				{
					if ( BusCore.isTransdev() )
						nextStopItemTitle = line_obj.getCompanyId() + " - " + destinationStop.getName();
					else
					{
						nextStopItemTitle = line_obj.getCompanyId();
						OperatorZone zone = SharedObjects.getInstance().getAllZonesMap().get(destinationStop.getZoneId());
						if (zone != null)
							nextStopItemTitle += " - " + zone.getName();

						String lineName = Data.getInstance().getLineByCode(line_obj.getCompanyId()).getName();
						// Adds the part of the line name after "via ", e.g. "Porto via Maia"
						// becomes ", via maia".
						if (Config.getProfile().showViaInNextStops() && lineName.toLowerCase().contains("via "))
							nextStopItemTitle += ", via " + lineName.toLowerCase().split("via ")[1];
					}
				}
			}

			lineNameView.setText(Utils.capitalizeFirstLetter(nextStopItemTitle));

			if (!viewCreated) viewCreated = true;

			return rowView;
		}
	}

	public String getLineCode()
	{
		return lineCode;
	}

	/**
	 * Applies a highlight chosen from outside the list. It does nothing while there are no rows to
	 * redraw.
	 */
	public void highlightList(int timeID)
	{
		if (nextStops == null || nextStops.size() == 0) return;

		highlightedStopTimeId = timeID;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Switches the polled stop. Re-selecting the current stop does nothing, and otherwise the
	 * highlight and ETA history are reset and a fresh first search starts at once.
	 */
	public void changeStop(Stop stop)
	{
		if (stop.getId() == this.stop.getId()) return;

		this.stop = stop;
		currentStopTimeIsEtaList = null;
		highlightedStopTimeId = -1;
		isFirstSearch = true;
		repetitionHandler.removeCallbacks(updateStopTimesRunnable);
		showProcessingDialog(getResources().getString(R.string.loading_stop_info));
		repetitionHandler.post(updateStopTimesRunnable);
		toolbarTitle.setText(this.stop.toString());
	}

	/**
	 * Only the find-bus map can recolour a vehicle; the plain stop map is left alone.
	 */
	private void colorBus( int id )
	{
		if( mapFragment instanceof FindBusMapFragment )
			((FindBusMapFragment) mapFragment).changeDefaultColor(id);
	}

	/**
	 * Groups the stop times into list rows. Groups appear in the order of their first stop time,
	 * and the points inside each group keep the input order.
	 */
	private List<NextStop> createNextStopList(List<StopTime> stopTimesList)
	{
		List<NextStop> newNextStopsList = new ArrayList<>();

		// groups stop points by line, direction and destination stop
		Map<String, NextStop> nextStopsLines = new HashMap<>();

		// Stays false for every entry when the profile has no ETA, so the "*" marker and the
		// vehicle data are then never set.
		boolean isETA = false;

		for (StopTime stopTime : stopTimesList)
		{
			StopPoint stopPoint = new StopPoint();

			String hour = stopTime.getHour();

			if( Config.getProfile().hasETA() )
			{
				isETA = stopTime.isETA();
				stopPoint.setIsETA(isETA);

				if (isETA) hour += "*";
			}

			if( Config.getProfile().hasFindBus() && isETA )
			{
				stopPoint.setVehicleLatitude(stopTime.getVehicleLatitude());
				stopPoint.setVehicleLongitude(stopTime.getVehicleLongitude());
				stopPoint.setVehicleCode(stopTime.getVehicleCode());
				stopPoint.setVehicleName(stopTime.getVehicleName());
			}

			// A line id of 0 is stored as -1, and the same is done for the time id below.
			int lineID = stopTime.getLineId() == 0 ? -1 : stopTime.getLineId();

			stopPoint.setTimeID(stopTime.getId() == 0 ? -1 : stopTime.getId());
			stopPoint.setPositionHour(stopTime.getHourPosition());
			stopPoint.setGoing(stopTime.isGoing());
			stopPoint.setLineID(lineID);
			stopPoint.setHour(hour);
			stopPoint.setPlannedHour(stopTime.getPlannedHour());
			stopPoint.setStop(Data.getInstance().getStop(stopTime.getStopId()));
			stopPoint.setHighlighted(false);

			int finalStopID = stopTime.getStopDestinationId();

			String id = lineID + "|" + !stopTime.isGoing() + "|" + finalStopID;

			NextStop existingNextStop = nextStopsLines.get(id);

			if( existingNextStop == null )
			{
				// The group's ETA flag comes from the first stop time that created it.
				existingNextStop = new NextStop(id, lineID, Data.getInstance().getStop(finalStopID), isETA);
				nextStopsLines.put(id, existingNextStop);
				newNextStopsList.add(existingNextStop);
			}

			existingNextStop.addStopPoint(stopPoint);
		}
		return newNextStopsList;
	}

	/**
	 * Runs on the main thread, because the runnable observes on AndroidSchedulers.mainThread().
	 * Every branch leaves exactly one repost of the runnable pending.
	 */
	final void nextStopTimesSuccess(List<StopTime> stopTimeList)
	{
		if (stopTimeList != null && stopTimeList.size() > 0)
		{
			Log.d("NextStopsActivity", "got schedules");
			error_tv.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);

			if( Config.getProfile().hasETA() )
			{
				Utils.print("nextStopTimesSuccess - hasETA");

				SparseArray<StopTime> tempStopTimeMap = new SparseArray<>();
				List<StopTime> stopTimeIsEtaList = new ArrayList<>();

				for( StopTime stopTime : stopTimeList )
				{
					if( stopTime.isETA() )
						stopTimeIsEtaList.add(stopTime);

					tempStopTimeMap.put(stopTime.getId(), stopTime);
				}

				Utils.print("nextStopTimesSuccess - newStopTimeList.size = " + stopTimeList.size());
				Utils.print("nextStopTimesSuccess - stopTimeIsEtaList.size = " + stopTimeIsEtaList.size());
				Utils.print("nextStopTimesSuccess - newStopTimeMap.size = " + tempStopTimeMap.size());

				if( Config.getProfile().hasFindBus() && mapFragment instanceof FindBusMapFragment )
				{
					Utils.print("nextStopTimesSuccess - hasFindBus");

					// Collects ETA entries from the previous poll that are missing now, using
					// StopTime's equals, and passes them to updateBusPosition with the current ETA
					// list.
					List<StopTime> stopTimeToRemove = new ArrayList<>();

					if (currentStopTimeIsEtaList != null)
					{
						Utils.print("nextStopTimesSuccess - currentStopTimeIsEtaList.size = " + currentStopTimeIsEtaList.size());
						Utils.print("nextStopTimesSuccess - newStopTimeList.size = " + stopTimeList.size());
						stopTimeToRemove.addAll(currentStopTimeIsEtaList);
						stopTimeToRemove.removeAll(stopTimeIsEtaList);

					}

					Utils.print("nextStopTimesSuccess - stopTimeToRemove.size = " + stopTimeToRemove.size());
					for (StopTime stopTime : stopTimeToRemove) {
						Utils.print("nextStopTimesSuccess - stopTimeToRemove = " + stopTime.toString());
					}
					((FindBusMapFragment) mapFragment).updateBusPosition(stopTimeIsEtaList, stopTimeToRemove);
				}

				currentStopTimeIsEtaList = stopTimeIsEtaList;
			}

			// The adapter holds this same list instance, so it is refilled in place and not
			// replaced.
			nextStops.clear();
			nextStops.addAll(createNextStopList(stopTimeList));
			adapter.notifyDataSetChanged();

			//repeat
			repetitionHandler.postDelayed(updateStopTimesRunnable, DELAY);
		}
		else
		{

			// While the first search for this screen is still running, an empty result moves on to
			// the next candidate stop and retries at once, without showing the empty-state text.
			if (isFirstSearch && originStopList != null && originStopList.size() > stopIndex + 1)
			{
				stop = originStopList.get(++stopIndex);
				repetitionHandler.removeCallbacks(updateStopTimesRunnable);
				repetitionHandler.post(updateStopTimesRunnable);
			}
			else
			{
				// With no fallback left, the empty-state text is shown and polling continues at
				// the normal interval.
				repetitionHandler.postDelayed(updateStopTimesRunnable, DELAY);
				error_tv.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}
		}

		dismissProcessingDialog();
		// Cleared after every response, so later empty or failed polls no longer trigger the
		// fallback or first-search handling.
		isFirstSearch = false;

	}

	final void nextStopTimesError()
	{
		// The error text replaces the list only on the first search; after that, a failed refresh
		// keeps the times already shown.
		if (isFirstSearch)
		{
			error_tv.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
		dismissProcessingDialog();
		repetitionHandler.postDelayed(updateStopTimesRunnable, DELAY);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if ( repetitionHandler != null )
			repetitionHandler.removeCallbacks(updateStopTimesRunnable);

		// Cancels an in-flight request so its callbacks do not repost the runnable after the
		// pause.
		if (disposable != null && !disposable.isDisposed())
		{
			disposable.dispose();
		}

		if( mapFragment instanceof FindBusMapFragment )
			((FindBusMapFragment) mapFragment).stopMarkerAnimation();

		Utils.print("Pausing!");
	}
}

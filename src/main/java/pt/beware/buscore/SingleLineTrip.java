/*
 * Shows one line's trip, given as an ordered list of stop times, in a spine tab and a map tab. The
 * toolbar title is built from the line's company id and the zones of the first and last stops.
 * onSaveInstanceState writes the stop times as JSON together with the current tab, and onCreate
 * restores both. getStops() exposes the static points list.
 */
package pt.beware.buscore;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.fragments.SingleLineTripMap;
import pt.beware.buscore.fragments.SingleLineTripSpine;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;

public class SingleLineTrip extends BasicActivity {

	private TabHost mTabHost;
	private TabManager mTabManager;

	/**
	 * These are static, so they keep their values across instances and have to be assigned by
	 * whoever opens this screen. The stop times are also saved with the screen's state, for a
	 * screen made again in a new process.
	 */
	public static ArrayList<StopTime> points;
	public static boolean going;

	/**
	 * The warning flag belongs to each instance and is not saved with the state, so it resets to
	 * false when the screen is made again.
	 */
	private boolean hasShownAWarning = false;

	private ActionBar bar;

	public boolean hasShownWarning(){
		return hasShownAWarning;
	}

	public void setShownWarning(boolean shown){
		hasShownAWarning = shown;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A new process has lost the static stop times and the shared lines, stops and zones:
		// the saved stop times come back, and the shared objects are loaded again.
		if (savedInstanceState != null && savedInstanceState.getString("points") != null) {
			// This runs before super.onCreate, which in an activity also rebuilds saved fragments,
			// so points is already in place when those fragments come back.
			points = new Gson().fromJson(savedInstanceState.getString("points"), new TypeToken<ArrayList<StopTime>>(){}.getType());
			if (SharedObjects.getInstance().getAllLinesMap().isEmpty())
				SharedObjects.getInstance().loadAllObjects();
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tabs);

		prepareTabs();

		// A restored screen returns to the tab it had saved. A new screen opens on spine.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		} else {
			mTabHost.setCurrentTabByTag("spine");
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		
		View backButton = findViewById(R.id.toolbar_back);
		backButton.setOnClickListener((View v) -> {
			finish();
		});
		
		TextView trip = (TextView) findViewById(R.id.toolbar_title);

		// points must hold at least one entry. The line and the first stop come from entry 0, and
		// the last stop from the final entry. For example, with 10 entries the second stop is read
		// from index 9.
		Line line = SharedObjects.getInstance().getAllLinesMap().get(points.get(0).getLineId());
		Stop s1 = SharedObjects.getInstance().getAllStopsMap().get(points.get(0).getStopId());
		Stop s2 =SharedObjects.getInstance().getAllStopsMap().get(points.get(points.size()-1).getStopId());

		// Zone names are looked up by id in the shared zones map, not read from the stop's own
		// zone object.
		OperatorZone z1 = SharedObjects.getInstance().getAllZonesMap().get(s1.getZone().getId());
		OperatorZone z2 = SharedObjects.getInstance().getAllZonesMap().get(s2.getZone().getId());
		
		// The title reads as the company id, then the first zone name, then the last zone name,
		// joined by dashes.
		trip.setText(line.getCompanyId() + " - " + z1.getName() + " - " + z2.getName());
	}

	private void prepareTabs() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

		mTabManager.addTab(mTabHost.newTabSpec("spine").setIndicator(prepareTabView(this, R.drawable.spine_icon_item)), SingleLineTripSpine.class, null);
		mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(prepareTabView(this, R.drawable.map_icon_item)), SingleLineTripMap.class, null);

		// Padding is cleared on each tab indicator after both tabs exist, so every indicator is
		// covered.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
		}
	}

	private static View prepareTabView(Context context, int iconId) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		iv.setImageResource(iconId);
		return view;
	}

	public ArrayList<StopTime> getStops(){
		return points;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", mTabHost.getCurrentTabTag());
		// The keys tab and points must match the ones onCreate reads back. The stop times are
		// stored as one Gson JSON string.
		outState.putString("points", new Gson().toJson(points));
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item finishes the screen, and every other item goes to the default
		// handling.
		switch (item.getItemId()){
			case android.R.id.home:{
				finish();
				return true;
			}default: return super.onOptionsItemSelected(item);
		}
	}
}

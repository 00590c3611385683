/*
 * Tracks the trip stored in SharedObjects across two tabs. TabManager hosts a TripSpine fragment
 * under the tag "spine" and a TripMap fragment under "map". The current tab's tag is saved in
 * onSaveInstanceState and restored in onCreate, so recreation keeps the same tab. The fragments
 * can read the trip through getTrip and share a one-time warning flag through hasShownWarning and
 * setShownWarning.
 */
package pt.beware.buscore;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.fragments.TripMap;
import pt.beware.buscore.fragments.TripSpine;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;

/**
 * Activity that handles the trip tracking. It is composed by two tabs:
 * - The first shows the trip itinerary in the form of a spine.
 * - The second shows the trip on a map.
 *
 */
public class TrackingActivity extends BasicActivity {
	private TabHost mTabHost;
	private TabManager mTabManager;
	
	private Trip trip;
	
	/**
	 * Not saved in the Bundle, so the flag resets to false whenever the activity is recreated.
	 */
	private boolean hasShownAWarning=false;
	
	//Used to show a warning only once. False means that the warning hasn't been shown yet.
	public boolean hasShownWarning(){
		return hasShownAWarning;
	}
	
	public void setShownWarning(boolean hasBeenShown){
		hasShownAWarning=hasBeenShown;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		
		// Read once at creation, and getTrip returns this same reference afterwards.
		trip = SharedObjects.getInstance().getTrip();
		
		prepareTabs();
		
		// prepareTabs must run first so that the "spine" and "map" tags exist before one is
		// selected.
		if (savedInstanceState != null)
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		else
			mTabHost.setCurrentTabByTag("spine");
		
		//Show the toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setTitle("");
		
		final TrackingActivity activity = this;
		
		findViewById(R.id.toolbar_back).setOnClickListener(v -> activity.finish());
		
		TextView title = findViewById(R.id.toolbar_title);
		title.setText(getResources().getString(R.string.search_results_title));

	}


	private void prepareTabs() {
		mTabHost = this.findViewById(android.R.id.tabhost);
		// A TabHost found by id must have setup() called before any tab is added.
		mTabHost.setup();
				
		// Fragments for each tab are placed into the realtabcontent container.
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

		mTabManager.addTab(mTabHost.newTabSpec("spine").setIndicator(prepareTabView(this, R.drawable.spine_icon_item)), TripSpine.class, null);
		mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(prepareTabView(this, R.drawable.map_icon_item)), TripMap.class, null);
		
		// Removes the padding from each tab indicator so the icon view fills its tab.
		for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {
			mTabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
		}
	}
	
	private static View prepareTabView(Context context, int iconId) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageResource(iconId);
		
		return view;
	}
	
	public Trip getTrip() {
		return trip;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before super so the tag is part of the state Bundle that onCreate reads back.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

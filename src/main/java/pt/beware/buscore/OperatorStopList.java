/*
 * Shows a list of stops from the shared objects as a map tab and, when asked, a list tab, then
 * returns the stop the user taps to the screen that opened it. onCreate reads the stops and the
 * launch extras line_id and show_list, then builds the tabs with TabManager. getAdapter() makes
 * one StopsAdapter over getStops(), and it is reused after that. Tapping a row puts the stop and
 * the stored line_id into a result intent with RESULT_OK and closes the screen.
 */
package pt.beware.buscore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;

import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.fragments.NearListFragment;
import pt.beware.buscore.fragments.NearMapFragment;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;

public class OperatorStopList extends StopChooserActivity {
	private Location myLocation = null;
	private Drawable list_item_bg;
	private int line_id;
	
	private static String TAG = "OperatorStopList";

	public String currentFilter = "";

	private StopsAdapter adapter;

	private Timer timer = new Timer();

	private boolean gotLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackgroundRes(R.drawable.main_bg);

		Intent intent = this.getIntent();

		List<Stop> data = SharedObjects.getInstance().getStopsToShowInMap();

		// A null or empty list shows a short toast and closes the screen, so no empty tabs are
		// shown.
		if (data != null && data.size() > 0)
			setStops(data);
		else{
			Toast.makeText(OperatorStopList.this, getString(R.string.empty_stop_list),	Toast.LENGTH_SHORT).show(); 
			finish();
		}

		// line_id is kept only so a row click can send it back in the result.
		line_id = intent.getExtras().getInt("line_id");
		
		boolean show_list = intent.getExtras().getBoolean("show_list");

		LinearLayout bts = (LinearLayout) findViewById(R.id.bts);
		// With no list tab, the bts row is hidden because the map tab is the only view.
		if(!show_list)
			bts.setVisibility(View.GONE);

		// One drawable is used as the background of every row.
		list_item_bg = getResources().getDrawable(R.drawable.item_off);
		
		TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabManager mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

		if(show_list){
			Bundle bundleList = new Bundle();
			// The list tab gets show_distance set to false in its arguments.
			bundleList.putBoolean("show_distance", false);
			mTabManager.addTab(mTabHost.newTabSpec("list").setIndicator(prepareTabView(this, R.drawable.search_icon_item)), NearListFragment.class, bundleList);
		}

		// The map tab is added in every case, after the list tab when there is one.
		mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(prepareTabView(this, R.drawable.search_icon_item)), NearMapFragment.class, null);

		setTabHost(mTabHost);
		
		// The list is selected only when its tab exists. Otherwise the map tab is the only tab.
		if(show_list) changeToList();
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item acts as back.
		onBackPressed();
		return true;
	}

	private View prepareTabView(Context context, int iconId) {
		// The parent is null because the TabHost attaches the indicator view itself.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		iv.setImageResource(iconId);
		return view;
	}

	public StopsAdapter getAdapter(){
		// The adapter is made on the first call and reused after that.
		if(adapter == null)
			adapter = new StopsAdapter();

		return adapter;
	}

	public class StopsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		StopsAdapter() {
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// getStops() is read on every call, so the adapter keeps no copy of the stops.
			return getStops().size();
		}

		public Stop getItem(int position) {
			return getStops().get(position);
		}

		public long getItemId(int position) {
			// A row's id is its position.
			return position;
		}		

		public View getView(int position, View convertView, ViewGroup parent) {
			final Stop stop = getStops().get(position);
			View view;

			// A recycled row view is reused, and a new row is inflated only when there is none.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.network_list_item, parent, false);
			} else {
				view = convertView;
			}

			LinearLayout row = (LinearLayout) view.findViewById(R.id.row);
			// The background is set again every time, because a recycled row may have carried
			// another state.
			row.setBackground(list_item_bg);

			TextView stop_info = (TextView) view.findViewById(R.id.stop_name);

			stop_info.setText(stop.toString());

			// A tap returns the stop and line_id with RESULT_OK and closes this screen.
			view.setOnClickListener((View v) -> {
				Intent intent = new Intent();
				
				intent.putExtra("stop", stop);
				intent.putExtra("line_id", line_id);

				setResult(Activity.RESULT_OK, intent);

				finish();
			});

			return view;
		}
	}
}

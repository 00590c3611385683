/*
 * Lets the user choose a stop for a price query, as origin or destination, from a list tab or a
 * map tab, and returns the chosen stop. onCreate reads the stops from the nextStops parcelable
 * list extra into myData and builds both tabs with TabManager. It then wires two buttons that
 * switch tabs through changeToList and changeToMap. Those methods also swap the button and
 * separator backgrounds and call the live fragment instance. StopsAdapter2 draws rows over
 * getStops(), and a tap sets RESULT_OK with the stop and finishes. The origin extra only chooses
 * the header text.
 */
package pt.beware.buscore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.util.List;
import java.util.Timer;

import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.fragments.NetworkMapFragment;
import pt.beware.buscore.fragments.NetworkStopList;
import pt.beware.buscore.misc.TabManager;

public class PriceOperatorStopList extends BasicActivity{
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private Location myLocation = null;
	private Drawable list_item_bg;
	private int line_id;
	private String[] stopsArray;
	private RelativeLayout sep_list;
	private RelativeLayout sep_map;

	private static String TAG = "PriceOperatorStopList";
	private TextView headerText;

	private GoogleApiClient mLocationClient;

	public String currentFilter = "";

	private StopsAdapter2 adapter;

	private Timer timer = new Timer();
	private Button list_bt;
	private Button map_bt;
	private TabHost mTabHost;
	private TabManager mTabManager;
	private List<Stop> stops;

	private List<Stop> myData;
	private LocationRequest mLocationRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.operator_stops_list);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		
		View backButton = findViewById(R.id.toolbar_back);
		backButton.setOnClickListener((View v) -> {
			finish();
		});
		
		Intent intent = this.getIntent();

		// myData is the list behind getStops(), the adapter and getStopByIndex. setStops can
		// replace it later.
		myData = intent.getParcelableArrayListExtra("nextStops");

		boolean isOrigin = intent.getExtras().getBoolean("origin");

		list_bt = (Button) findViewById(R.id.list_bt);
		map_bt = (Button) findViewById(R.id.map_bt);

		list_item_bg = getResources().getDrawable(R.drawable.item_off);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		Bundle bundle = new Bundle();
		// Both tabs get the same arguments, with this screen's TAG under fromFragment.
		bundle.putString("fromFragment", TAG);

		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

		// The list tab is added before the map tab, under the tags list and map. The click
		// handlers below compare against those tags.
		mTabManager.addTab(mTabHost.newTabSpec("list").setIndicator(prepareTabView(this, R.drawable.search_icon_item)), NetworkStopList.class, bundle);
		mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(prepareTabView(this, R.drawable.search_icon_item)), NetworkMapFragment.class, bundle);

		headerText = (TextView) findViewById(R.id.header_text);

		sep_list = (RelativeLayout)findViewById(R.id.sep_list);
		// The separators must be found before changeToList runs below, because it sets their
		// backgrounds.
		sep_map = (RelativeLayout)findViewById(R.id.sep_map);

		// When origin is true the origin prompt is shown, otherwise the destination prompt.
		headerText.setText(isOrigin ? R.string.prices_set_origin : R.string.prices_set_destination);

		// This replaces the empty title set right after the toolbar was installed.
		getSupportActionBar().setTitle(R.string.main_stops_choose);

		// The list tab is selected, and its button and separator are highlighted, before the
		// buttons get listeners.
		changeToList();

		list_bt.setOnClickListener((View v) -> {
			// Tapping the button of the tab already shown does nothing.
			if(!mTabHost.getCurrentTabTag().equals("list"))
				changeToList();

		});

		map_bt.setOnClickListener((View v) -> {
			if(!mTabHost.getCurrentTabTag().equals("map"))
				changeToMap();
		});
	}

	@Override
	public void onResume(){
		super.onResume();

		// On each resume, the list fragment rebuilds its list when its instance is still alive.
		if(NetworkStopList.instance.get() != null)
			NetworkStopList.instance.get().setupList();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item acts as back.
		onBackPressed();
		return true;
	}

	public List<Stop> getStops() {
		// This returns the list object held in myData itself, so changes made by a caller show up
		// in the adapter.
		return myData;
	}

	public void setStops(List<Stop> stops){
		this.myData = stops;
	}

	public String[] getStopsArrayy() {
		return stopsArray;
	}

	/****GETTERS AND SETTERS****/
	public Stop getStopByIndex(int id){
		// Reads the stops the screen lists, as getStops() hands them to the adapter and fragments.
		return getStops().get(id);
	}

	//CHANGE TAB MANAGERS
	private void changeToMap(){
		// Switches to the map tab, turns the map button on and the list button off, then moves the
		// highlighted separator to the map side.
		mTabHost.setCurrentTabByTag("map");
		list_bt.setBackgroundResource( R.drawable.separador_lista_off);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_on);

		sep_map.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
		// A null background clears the highlight from the list separator.
		sep_list.setBackground(null);

		// Only a live map fragment is told that the previous screen was operator_stops.
		if(NetworkMapFragment.instance != null && NetworkMapFragment.instance.get() != null)
			NetworkMapFragment.instance.get().setPrevious("operator_stops");
	}

	private void changeToList(){
		// This mirrors changeToMap for the list tab and refreshes the list fragment when it is
		// alive.
		mTabHost.setCurrentTabByTag("list");
		list_bt.setBackgroundResource( R.drawable.separador_lista_on);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_off);

		sep_map.setBackground(null);
		sep_list.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);

		if(NetworkStopList.instance != null && NetworkStopList.instance.get() != null)
			NetworkStopList.instance.get().setupList();
	}

	private View prepareTabView(Context context, int iconId) {
		// The parent is null because the TabHost attaches the indicator view itself.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		iv.setImageResource(iconId);
		return view;
	}

	@Override
	public void onStop(){
		super.onStop();

		// The null check lets onStop run when no location client was created.
		if(mLocationClient != null)
			mLocationClient.disconnect();
	}


	//ADAPTER

	public StopsAdapter2 getAdapter(){
		// The adapter is made on the first call and reused after that.
		if(adapter == null)
			adapter = new StopsAdapter2();

		return adapter;
	}

	public class StopsAdapter2 extends BaseAdapter {
		private LayoutInflater mInflater;

		public StopsAdapter2() {
			// The inflater is fetched once and used for all rows.
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// getStops() is read on every call, so the adapter sees whatever list myData currently
			// holds.
			return getStops().size();
		}

		public Stop getItem(int position) {
			return getStops().get(position);
		}

		public long getItemId(int position) {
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

			view.setOnClickListener((View v) -> {
				Intent intent = new Intent();

				// The result carries only the stop, under the key stop.
				intent.putExtra("stop", stop);

				setResult(Activity.RESULT_OK, intent);

				finish();
			});

			return view;
		}
	}
}

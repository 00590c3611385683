/*
 * Lists the stops nearest to the device's position in a list tab and a map tab, using the fused
 * location provider from Google Play services. onCreate builds the tabs and the location client,
 * onStart connects it, onStop disconnects it, and onConnected asks for the last known location. If
 * a fix exists, the nearest stops are set on the StopChooserActivity base and any live
 * NearListFragment or NearMapFragment is refreshed. If not, an update request is registered, and
 * onLocationChanged removes it and runs the same update with the new fix.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import pt.beware.buscore.fragments.NearListFragment;
import pt.beware.buscore.fragments.NearMapFragment;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.misc.TabManager;
import pt.beware.buscore.utils.Utils;

public class LocationChoice extends StopChooserActivity implements GoogleApiClient.ConnectionCallbacks, 
GoogleApiClient.OnConnectionFailedListener, LocationListener {
	public static String OPERATOR_ZONE = "operator_zone";
	public static String STOP = "stop";
	/**
	 * Number of nearest stops passed to getNearestStops each time a fix is applied.
	 */
	private int MAX_NEAREST = 10;

	/**
	 * Latest known position, null until a fix arrives; it is exposed through getCurrentLocation.
	 */
	private Location myLocation;

	/* Location Awareness -------------------*/	
	private GoogleApiClient mLocationClient;
	private LocationRequest mLocationRequest;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private TabHost mTabHost;
	private TabManager mTabManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup tabhost
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();

		Bundle b = new Bundle();
		// Only the list tab gets show_distance set to true; the map tab gets no arguments.
		b.putBoolean("show_distance", true);

		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
		mTabManager.addTab(mTabHost.newTabSpec("list").setIndicator(prepareTabView(this, R.drawable.search_icon_item)), NearListFragment.class, b);
		mTabManager.addTab(mTabHost.newTabSpec("map").setIndicator(prepareTabView(this, R.drawable.search_icon_item)), NearMapFragment.class, null);
		// Hands the host to the StopChooserActivity base before changeToList is called.
		setTabHost(mTabHost);

		this.changeToList();

		// get user's location
		this.mLocationRequest = LocationRequest.create();
		// Only the priority is set here; the intervals are added in getLastLocation when no
		// cached fix exists.
		this.mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		// The client is built but not connected here; onStart opens the connection and onStop
		// closes it, so location calls are valid only between those two callbacks.
		this.mLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	/**
	 * Stores the given fix. A null argument still overwrites myLocation but leaves the stop list
	 * and the fragments untouched.
	 */
	public void getLastLocation(Location loc) {
		this.myLocation = loc;

		if (loc != null) {
			// show the stops nearest to the given location
			this.setStops(SharedObjects.getInstance().getNearestStops(MAX_NEAREST, this.myLocation));
			
			// Both the static holder and the object it returns are null-checked, since either
			// fragment may not exist at this point.
			if ((NearListFragment.instance != null) && (NearListFragment.instance.get() != null))
				NearListFragment.instance.get().refresh();
			if ((NearMapFragment.instance != null) && (NearMapFragment.instance.get() != null))
				NearMapFragment.instance.get().refresh();
		}
	}

	/**
	 * Called once the client is connected. A cached fix updates the stops at once; otherwise
	 * updates are requested at most once a second, and onLocationChanged removes them after the
	 * first fix. Returns the cached fix or null.
	 */
	public Location getLastLocation() {
		Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		if (location != null) {
			this.myLocation = location;
			Utils.print("Last location: " + location.getLatitude() + " " + location.getLongitude());
			this.setStops(SharedObjects.getInstance().getNearestStops(MAX_NEAREST, location));
			if ((NearListFragment.instance != null) && (NearListFragment.instance.get() != null))
				NearListFragment.instance.get().refresh();
			if ((NearMapFragment.instance != null) && (NearMapFragment.instance.get() != null))
				NearMapFragment.instance.get().refresh();
		} else {
			Utils.print("Last location is null DO SOMETHING!!!!!");
			this.mLocationRequest.setInterval(1000);
			this.mLocationRequest.setFastestInterval(1000);
			this.mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			LocationServices.FusedLocationApi.requestLocationUpdates(this.mLocationClient, this.mLocationRequest, this);	
		}

		return location;
	}

	public Location getCurrentLocation() {
		return this.myLocation;
	}

	private static View prepareTabView(Context c, int icon) {
		View view = LayoutInflater.from(c).inflate(R.layout.tabs_layout, null);
		ImageView img = (ImageView) view.findViewById(R.id.icon);
		img.setImageResource(icon);
		return view;
	}


	/* Location Awareness ------------------ */	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.print("Destroying!");
	}
	@Override
	public void onStart() {
		super.onStart();
		Utils.print("Starting!");
		this.mLocationClient.connect();
	}
	@Override
	public void onStop() {
		super.onStop();
		Utils.print("Stopping!");
		this.mLocationClient.disconnect();
	}
	@Override
	public void onResume() {
		super.onResume();
		Utils.print("Resuming!");
	}
	@Override
	public void onPause() {
		super.onPause();
		Utils.print("Pausing!");
	}
	@Override
	public void onConnected(Bundle arg0) {
		this.getLastLocation();
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Reacts only when Play services is unavailable, by offering to install it; other
		// connection failures are ignored.
		if (!GooglePlay.isAvailable(this))
			GooglePlay.displayGooglePlayInstallerDialog(this);	
	}

	@Override
	public void onLocationChanged(Location loc) {
		String msg = "Updated Location: " + Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude());
		Utils.print("Got new location: " + msg);
		// Updates are removed on the first fix, so each request yields a single update.
		LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
		this.getLastLocation(loc);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * The home (up) button closes the screen, and other items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}

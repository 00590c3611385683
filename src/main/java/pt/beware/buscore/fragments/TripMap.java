/*
 * Draws the stops of the host TrackingActivity's trip as numbered flag markers on a Google map and
 * fits the camera around them. Each stop is looked up by id in the shared stops map, taken from
 * the trip's stop hours when it has overflow and from its stop times otherwise. The markers are
 * built on the first camera change after the map is ready, through a listener that removes itself.
 * If Play services are missing, the installer dialog is shown instead, guarded by a flag kept on
 * the activity.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import pt.beware.buscore.R;
import pt.beware.buscore.TrackingActivity;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopHour;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.domain.Trip;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.SharedObjects;

public class TripMap extends SupportMapFragment implements OnMapReadyCallback {
	
	private GoogleMap map;
	/**
	 * Kept across loadPoints calls; markers are built only while this list is empty, and later
	 * calls reuse it.
	 */
	private ArrayList<MarkerOptions> markers;
	
	private Trip trip;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInsantce) {
		
		View view = super.onCreateView(inflater, container, savedInsantce);
		
		// The host activity must be a TrackingActivity, and the trip is read from it once here.
		trip = ((TrackingActivity) getActivity()).getTrip();
		
		markers = new ArrayList<MarkerOptions>();
		
		getMapAsync(this);
		
		return view;
	}
	
	private void loadPoints() {
		
		if (markers.size() == 0) {
			// hasOverflow decides which sequence lists the stops: stop hours when true, stop times
			// otherwise; both branches build the markers the same way.
			if (trip.hasOverflow()) {
				int index = 1;
				for (StopHour stopHour : trip.getStopHours()) {
					final Stop stop = SharedObjects.getInstance().getAllStopsMap().get(stopHour.getStopId());
					// A stop with a zero latitude or longitude gets no marker, but index still
					// advances, so labels keep trip positions: if stop 2 is skipped, the markers
					// read 1 and 3.
					if (stop.getLatitude() != 0 && stop.getLongitude() != 0) {					
						Bitmap icon = drawTextToBitmap(getActivity(), R.drawable.icon_flag_map, index, index);
						markers.add(new MarkerOptions().position(new LatLng(stop.getLatitude(), stop.getLongitude())).title(stop.getName()).icon(BitmapDescriptorFactory.fromBitmap(icon)));
					}
					index++;
				}
			} else {
				int index = 1;
				for (StopTime stopTime : trip.getStopTimes()) {
					Stop stop = SharedObjects.getInstance().getAllStopsMap().get(stopTime.getStopId());
					if (stop.getLatitude() != 0 && stop.getLongitude() != 0) {
						Bitmap icon = drawTextToBitmap(getActivity(), R.drawable.icon_flag_map, index, index);
						markers.add(new MarkerOptions().position(new LatLng(stop.getLatitude(), stop.getLongitude())).title(stop.getName()).icon(BitmapDescriptorFactory.fromBitmap(icon)));
					}
					index++;
				}
				
			}
		}
		
		// Bounds are built and markers added on every call, including when the markers came from
		// the kept list.
		LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
		
		for (MarkerOptions m : markers) {
			boundBuilder.include(m.getPosition());
			map.addMarker(m);
		}
		
		// LatLngBounds.Builder.build throws when no point was included, so an empty trip leaves
		// the camera alone; otherwise the bounds are padded by 80 dp.
		if(markers.size() > 0){
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), dpToPx(80));
			map.animateCamera(cu);
		}
		
	}
	
	
	/**
	 * Copies the resource bitmap into a mutable one and draws text on it in white bold at 16 dp
	 * scaled by density; index only picks the horizontal offset, and text is what is drawn.
	 */
	public Bitmap drawTextToBitmap(Context gContext, int gResId, int index, int text) {
		String gText = String.valueOf(text);
		
		Resources resources = gContext.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);
		
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);
		
		Canvas canvas = new Canvas(bitmap);
		// new antialised Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// text color - white
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		// text size in pixels
		paint.setTextSize((int) (16 * scale));
		// text shadow
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
		
		// draw text onto the Canvas
		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		// Example: a 60x80 bitmap with 20x16 text bounds gives x=40 and y=96, so the text is drawn
		// at (28,38) for index below 10 and at (32,38) from 10 up.
		int x = bitmap.getWidth() - bounds.width();
		int y = bitmap.getHeight() + bounds.height();
		
		if (index < 10) {
			canvas.drawText(gText, (int) (x * 0.7), (int) (y * 0.4), paint);
		} else {
			canvas.drawText(gText, (int) (x * 0.8), (int) (y * 0.4), paint);
		}
		
		return bitmap;
	}
	
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Scales by the horizontal physical dpi over 160; for example, 80 dp at xdpi 320 gives 160
		// px.
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
       if (GooglePlay.isAvailable(getActivity())) {
			map = googleMap;
			// Removes itself after the first run, so loadPoints runs once per map. Waiting for a
			// camera change means the map has been laid out when newLatLngBounds with padding is
			// applied.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					loadPoints();
					map.setMyLocationEnabled(false);
					map.setOnCameraChangeListener(null);
				}
			});
			// desativa o controlo do zoom do mapa
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(true);
		} else {
			// The dialog appears only while the activity's flag is false, and the flag is then
			// set, so later calls on the same activity skip it.
			if (!((TrackingActivity) getActivity()).hasShownWarning()) {
				GooglePlay.displayGooglePlayInstallerDialog(getActivity());
				((TrackingActivity) getActivity()).setShownWarning(true);
			}
		} 
    }
}

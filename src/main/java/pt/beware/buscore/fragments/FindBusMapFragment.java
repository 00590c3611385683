/*
 * Shows a single stop, or a list of stops, on a Google map, and tracks live bus positions around
 * them. onCreateView reads the stops from the arguments, caches four marker icons and asks for the
 * map. onMapReady then adds the stop markers, fits the camera to them and installs the click
 * listeners. The host calls updateBusPosition to drop markers for old ETAs and to create or
 * animate markers for current ones; these updates do nothing until the map is ready. Selecting a
 * bus gives it a highlighted, pulsing marker driven by a Handler. Choosing another stop through
 * its info window resets the stop icons and removes every bus marker.
 */
package pt.beware.buscore.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.util.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.LatLngInterpolator;
import pt.beware.buscore.utils.MapHelper;
import pt.beware.buscore.utils.Utils;

public class FindBusMapFragment extends SupportMapFragment implements OnMapReadyCallback {

	private static float density = 1;

	private static final float scaleMin = 0.8f;
	private static final float scaleMax = 1.2f;

	/**
	 * Holds the four descriptors put in onCreateView: key 0 is the selected stop flag, 1 the plain
	 * stop flag, 2 the selected bus and 3 the default bus. A capacity of 4 with LruCache's default
	 * size of 1 per entry keeps all four; a fifth key would evict the least recently used one, and
	 * get would then return null for it.
	 */
	class ResizeMarkerBitmaps extends LruCache<Integer, BitmapDescriptor> {

		public ResizeMarkerBitmaps() {
			super(4);
		}

	}

	private GoogleMap map;

	private Stop stop;
	private List<Stop> stops;
	private Resources resources;

	private Marker selectedBusMarker;
	private Marker selectedStopMarker;

	private Bitmap selectedBusBitmap;

	private NextStopsActivity activity;
	private Context context;

	private SparseArray<List<Marker>> markersByLineSparseArray; // key => lineId value => list of
																// bus markers
																// for that line

	private Map<Marker, Integer> markerBusMap; // <Marker,busId>

	/**
	 * Reverse of markerBusMap. getMarker, updateBusMarkers, deleteBusMarker and removeBusMarkers
	 * each update both maps together, so a marker is found by bus id exactly when its bus id is
	 * found by marker.
	 */
	private Map<Integer, Marker> busMarkerMap; // <busId, Marker>

	/**
	 * Lets the click listeners tell stop markers apart from bus markers, and maps a tapped info
	 * window back to its Stop.
	 */
	private Map<Marker, Stop> markerStopMap; // <Marker,Stop>

	/**
	 * Every stop marker in the order it was added, walked by updateStopMarkers to reset the icons.
	 */
	private List<Marker> markerStopList;

	private Handler animationHandler;

	/**
	 * Only the most recent pulse runnable; stopMarkerAnimation can cancel only this one.
	 */
	private Runnable animationRunnable;

	LatLngInterpolator mLatLngInterpolator;

	private ResizeMarkerBitmaps resizeMarkerBitmaps = new ResizeMarkerBitmaps();

	private static int N = 6;

	/**
	 * Length in ms of one grow-and-shrink cycle of the selected bus pulse.
	 */
	private static int BUS_ANIMATION_DT = 2000;

	/**
	 * Number of full pulse cycles. With the 2000 ms cycle, pulseMarker runs for 2000 / 2 + 2000 *
	 * 2 = 5000 ms.
	 */
	private static int BUS_ANIMATION_TOTAL = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLatLngInterpolator = new LatLngInterpolator.Linear();

		markersByLineSparseArray = new SparseArray<>();
		markerBusMap = new HashMap<>();
		busMarkerMap = new HashMap<>();
		markerStopMap = new HashMap<>();
		markerStopList = new ArrayList<>();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup viewParent, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, viewParent, savedInstanceState);

		// A "stop_list" argument takes precedence, and its first entry becomes the initially
		// selected stop, so the list must not be empty. Without the list, the single "stop"
		// argument is used.
		stops = getArguments().getParcelableArrayList("stop_list");

		if (stops == null) {
			stop = getArguments().getParcelable("stop");
		} else {
			stop = stops.get(0);
		}

		resources = getResources();

		// Created on the thread that runs onCreateView, so pulse frames are posted back to that
		// thread.
		animationHandler = new Handler();

		int color = resources.getColor(R.color.item_eta_selected);
		int color2 = resources.getColor(R.color.dark_grey);

		// The raw bitmap is kept because pulseMarker rescales it on every frame; a
		// BitmapDescriptor cannot be resized.
		selectedBusBitmap = getBusIcon(color);
		resizeMarkerBitmaps.put(0, BitmapDescriptorFactory
				.fromResource(R.drawable.icon_flag_map_selected));
		resizeMarkerBitmaps.put(1,
				BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_map));
		resizeMarkerBitmaps.put(2, BitmapDescriptorFactory.fromBitmap(selectedBusBitmap));
		resizeMarkerBitmaps.put(3,
				BitmapDescriptorFactory.fromBitmap(getBusIcon(color2)));

		// The map arrives later in onMapReady. Until then map stays null, and setBusMarker skips
		// updates.
		getMapAsync(this);

		return v;

	}

	@Override
	public void onAttach(Context _context) {
		super.onAttach(_context);

		context = _context;
	}

	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);

		activity = (NextStopsActivity) _activity;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		MapsInitializer.initialize(context);

		if (GooglePlay.isAvailable(context)) {

			System.gc();

			googleMap.clear();
			map = googleMap;

			String snippetStop;
			if (Config.getProfile().showOperatorZoneInMap()) {
				snippetStop = SharedObjects.getInstance().getAllZonesMap().get(stop.getZone().getId()).getName();
			} else {
				snippetStop = activity.getLineCode();
				if (snippetStop == null) {
					snippetStop = stop.getUniqueLineCompanyIdListString();
				}
			}

			final Marker stopMarker = map.addMarker(new MarkerOptions()
					.position(new LatLng(stop.getLatitude(), stop.getLongitude())).title(stop.getName())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_map_selected))
					.snippet(snippetStop));

			markerStopMap.put(stopMarker, stop);
			markerStopList.add(stopMarker);

			// The bounds cover every stop marker. With a single stop they shrink to one point.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));

			if (stops != null) {

				// Starts at 1 because stops.get(0) is the stop already placed above.
				for (int i = 1; i < stops.size(); i++) {

					Stop st = stops.get(i);

					String snippet;
					if (Config.getProfile().showOperatorZoneInMap()) {
						snippet = SharedObjects.getInstance().getAllZonesMap().get(st.getZone().getId()).getName();
					} else {
						snippet = activity.getLineCode();
						if (snippet == null) {
							snippet = st.getUniqueLineCompanyIdListString();
						}
					}

					Marker sMarker = map.addMarker(new MarkerOptions()
							.position(new LatLng(st.getLatitude(), st.getLongitude())).title(st.getName())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_flag_map)).snippet(snippet));
					markerStopMap.put(sMarker, st);
					markerStopList.add(sMarker);

					builder.include(new LatLng(st.getLatitude(), st.getLongitude()));

				}
			}

			LatLngBounds bounds = builder.build();

			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					// A marker counts as a bus only when it is missing from markerStopMap and
					// present in markerBusMap. Returning false keeps the map's default click
					// handling; returning true consumes the click, so the info window is opened by
					// hand.
					if (markerStopMap.get(marker) == null && markerBusMap.get(marker) != null) {
						int busId = markerBusMap.get(marker);
						activity.highlightList(busId);
						updateBusMarkers(busId);

						if (Config.getProfile().showVehicleCode()) {
							// This is the replacement marker that updateBusMarkers just added for
							// busId. It is never null here, because the clicked marker's id is
							// also a key in busMarkerMap.
							selectedBusMarker.showInfoWindow();
						}
						return false;
					} else {
						marker.showInfoWindow();
						return true;
					}

				}
			});

			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					Stop tempStop = markerStopMap.get(marker);

					// Acts only on a stop marker that is not already selected. The pulse is
					// stopped before the bus markers go, because bus markers belong to the
					// previous stop's ETAs.
					if (tempStop != null && (selectedStopMarker == null || !selectedStopMarker.equals(marker))) {
						stopMarkerAnimation();
						selectedStopMarker = marker;
						activity.changeStop(tempStop);
						updateStopMarkers(marker);
						removeBusMarkers();
					}

				}
			});

			// The padding is 20% of the screen width in pixels, so a 1080 px wide display gives
			// 216 px.
			centerCamera(bounds);
		} else {
			GooglePlay.displayGooglePlayInstallerDialog(activity);
		}

	}

	/**
	 * Does nothing before onCreateView has created the handler.
	 */
	public void stopMarkerAnimation() {
		if (animationHandler != null)
			animationHandler.removeCallbacks(animationRunnable);
	}

	/**
	 * Resets every stop marker to the plain flag, the selected one included, then gives the chosen
	 * marker the selected icon.
	 */
	private void updateStopMarkers(Marker selectedStopMarker) {

		for (Marker m : markerStopList) {
			m.setIcon(resizeMarkerBitmaps.get(1));
		}

		selectedStopMarker.setIcon(resizeMarkerBitmaps.get(0));

	}

	/**
	 * Resets every bus marker to icon 3. It then replaces the chosen bus's marker with a new one
	 * at the same position, title and snippet using icon 2, re-keys both maps, starts the pulse
	 * and frames the stop and the bus. The local selectedBusMarker shadows the field, so "this."
	 * refers to the field.
	 */
	private void updateBusMarkers(int busId) {
		// Stop Selected Bus marker animation
		stopMarkerAnimation();

		// Updates all possible bus to the default color

		for (Marker m : markerBusMap.keySet()) {
			if (m != null) {

				Utils.print("updating marker: " + m.getTitle());
				m.setIcon(resizeMarkerBitmaps.get(3));
				Utils.print("marker: " + m.getTitle() + "updated");
			}
		}

		Marker selectedBusMarker = busMarkerMap.get(busId);

		// The bus may not have a marker yet
		if (selectedBusMarker != null) {

			LatLng pos = selectedBusMarker.getPosition();
			String title = selectedBusMarker.getTitle();
			String snippet = selectedBusMarker.getSnippet();

			selectedBusMarker.remove();
			this.selectedBusMarker = map.addMarker(new MarkerOptions().position(pos).title(title).snippet(snippet)
					.icon(resizeMarkerBitmaps.get(2))
					.anchor(MapHelper.AnchorPlacement.CENTER.u(), MapHelper.AnchorPlacement.CENTER.v()));
			busMarkerMap.put(busId, this.selectedBusMarker);

			markerBusMap.remove(selectedBusMarker);
			markerBusMap.put(this.selectedBusMarker, busId);
			pulseMarker(selectedBusBitmap, this.selectedBusMarker, BUS_ANIMATION_DT);

			centerCamera(this.selectedBusMarker.getPosition());

		}
	}

	/**
	 * With a 2000 ms cycle, elapsed 500 ms gives an input of 0.25, and CycleInterpolator(1)
	 * returns sin(2π·0.25) = 1, for a scale of 1.35. At 1500 ms it returns -1, for a scale of
	 * 0.65. The run stops before 5000 ms, where the sine is back near 0, so the icon ends close to
	 * its normal size.
	 */
	private void pulseMarker(final Bitmap markerIcon,
			final Marker marker, long duration) {

		final long start = System.currentTimeMillis();
		final long totalDuration = duration * BUS_ANIMATION_TOTAL;
		final long finalDuration = duration / 2 + totalDuration;
		final Interpolator interpolator = new CycleInterpolator(1);

		animationRunnable = new Runnable() {

			@Override
			public void run() {
				long elapsed = System.currentTimeMillis() - start;

				if (elapsed < finalDuration) {

					float t = interpolator.getInterpolation((float) elapsed / (float) duration);

					// Every frame scales the untouched source bitmap, so the scale never
					// compounds. The marker keeps the last frame's descriptor rather than icon 2.
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaleBitmap(
							markerIcon, 1f + t * 0.35f)));

					// Reposts every 16 ms, about 60 frames a second, until finalDuration has
					// passed.
					animationHandler.postDelayed(this, 16);
				}

			}
		};
		animationHandler.post(animationRunnable);
	}

	/**
	 * Rounds each side to whole pixels and scales without filtering. A 96 px side at scale 0.65
	 * becomes round(62.4) = 62 px.
	 */
	public Bitmap scaleBitmap(final Bitmap bitmap, final float scale) {

		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), false);
	}

	/**
	 * Clears both lookup maps after removing the markers, so the next ETAs for any bus get a fresh
	 * marker through getMarker.
	 */
	private void removeBusMarkers() {

		for (Marker m : markerBusMap.keySet()) {
			if (m != null) {
				m.remove();
			}
		}
		markerBusMap.clear();
		busMarkerMap.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Sizes the camera update from the whole display, not from this fragment's view.
	 */
	private void centerCamera(LatLngBounds bounds) {
		if (GooglePlay.isAvailable(context)) {
			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height,
					((int) (width * 0.20)));

			map.animateCamera(cameraUpdate);
		}
	}

	 /**
	  * Frames the stop read from the arguments together with the given position, with 60 px of
	  * padding. Info-window selection does not reassign stop.
	  */
	 private void centerCamera(LatLng position) {
	 if (map != null) {
	 LatLngBounds.Builder builder = new LatLngBounds.Builder();
	 builder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));
	 builder.include(position);

	 LatLngBounds bounds = builder.build();
	 CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 60);

	 map.animateCamera(cameraUpdate);
	 }
	 }

	/**
	 * Deletions run first. A bus id found in both lists therefore loses its marker and gets a new
	 * one from getMarker, and it also loses any selected icon.
	 */
	public void updateBusPosition(List<StopTime> currentEtas, List<StopTime> oldEtas) {
		// update marker's positions
		// last ids represent old buses we're not receiving
		// information anymore

		for (StopTime lastEta : oldEtas) {
			deleteBusMarker(lastEta.getId());
		}

		for (StopTime eta : currentEtas) {
			setBusMarker(eta);
		}
	}

	/**
	 * The vehicle coordinates must be non-null, because unboxing them into a LatLng fails
	 * otherwise.
	 */
	void setBusMarker(StopTime eta) {
		final Double latitude = eta.getVehicleLatitude();
		final Double longitude = eta.getVehicleLongitude();

		// update only once the map is ready
		if (map != null) {
			animateMarkerTo(getMarker(eta), new LatLng(latitude, longitude), mLatLngInterpolator);
		}
	}

	/**
	 * An id with no marker is only logged.
	 */
	private void deleteBusMarker(int etaId) {
		Log.d(FindBusMapFragment.class.getSimpleName(), "deleteBusMarker" + " " + " markerBusSparseArray.remove" + " ("
				+ etaId + ")");
		Marker busMarker = busMarkerMap.get(etaId);
		if (busMarker != null) {

			busMarker.remove();

			busMarkerMap.remove(etaId);
			markerBusMap.remove(busMarker);

		} else {
			Log.d(FindBusMapFragment.class.getSimpleName(), "deleteBusMarker" + " " + " id = " + etaId
					+ " does NOT exist in SparseArray");
		}
	}

	/**
	 * On first sight of a bus id, creates a default-icon marker at the vehicle position and
	 * registers it in both lookup maps and in the per-line list. Later calls return the existing
	 * marker unchanged.
	 */
	private Marker getMarker(StopTime eta) {

		Marker m = busMarkerMap.get(eta.getId());
		if (m == null) {
			Location location = new Location("Bus Location");
			location.setLatitude(eta.getVehicleLatitude());
			location.setLongitude(eta.getVehicleLongitude());

			m = map.addMarker(new MarkerOptions().position(MapHelper.LL(new Location(location)))
					.title(eta.getVehicleCode()).icon(resizeMarkerBitmaps.get(3))
					.anchor(MapHelper.AnchorPlacement.CENTER.u(), MapHelper.AnchorPlacement.CENTER.v()));

			markerBusMap.put(m, eta.getId());
			busMarkerMap.put(eta.getId(), m);

			List<Marker> markerList = markersByLineSparseArray.get(eta.getLineId());
			if (markerList == null) {
				markersByLineSparseArray.put(eta.getLineId(), list(m));
			} else {
				markerList.add(m);
			}

		}

		return m;

	}

	/**
	 * Returns a mutable ArrayList, so getMarker can later add more markers to a line's list.
	 */
	@SafeVarargs
	public static <T> ArrayList<T> list(T... items) {
		ArrayList<T> result = new ArrayList<T>();
		Collections.addAll(result, items);
		return result;
	}

	/**
	 * Returns early when the marker is already at the target. Otherwise Property.of resolves the
	 * marker's getPosition and setPosition from the name "position", and the animator moves the
	 * marker over 1000 ms along the interpolator's path.
	 */
	static void animateMarkerTo(final Marker marker, final LatLng finalPosition,
			final LatLngInterpolator latLngInterpolator) {
		if (marker.getPosition().equals(finalPosition)) {
			return;
		}
		TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> latLngInterpolator.interpolate(
				fraction, startValue, endValue);

		Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");

		ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
		animator.setDuration(1000);
		animator.start();

	}

	public void changeDefaultColor(int selectedBusId) {
		updateBusMarkers(selectedBusId);
	}

	/**
	 * Builds a square bitmap 1.4 times the icon's height, fills it with a circle of the given
	 * colour and draws the icon centred on it. The icon's height sets both sides of its square.
	 * For a 48 px icon the side is round(67.2) = 67, and the offset is (67 - 48) / 2 = 9, so the
	 * icon fills 9..57.
	 */
	private Bitmap getBusIcon(final int color) {

		final Bitmap original;

		original = BitmapFactory.decodeResource(resources, R.drawable.ic_bus);

		float scalingFactor = 1.4f;

		final int width = original.getHeight();
		final int height = Math.round(width * scalingFactor);
		final int left = (height - width) / 2;
		final int top = left;

		final Bitmap newBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);

		drawCircle(canvas, color, height);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		final int widthOriginal = original.getHeight() + left;
		final int heightOriginal = original.getHeight() + top;

		Rect newSourceRect = new Rect(left, top, widthOriginal, heightOriginal);
		canvas.drawBitmap(original, null, newSourceRect, paint);

		return newBitmap;

	}

	private Bitmap getBusIcon(final int color, final float scale) {

		final Bitmap original;

		original = BitmapFactory.decodeResource(resources, R.drawable.ic_bus);

		final Bitmap originalMutable = Bitmap.createScaledBitmap(original, Math.round(original.getWidth() * scale),
				Math.round(original.getHeight() * scale), false);

		float scalingFactor = 1.4f;

		final int width = originalMutable.getHeight();
		final int height = Math.round(width * scalingFactor);
		final int left = (height - width) / 2;
		final int top = left;

		final Bitmap newBitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);

		drawCircle(canvas, color, height);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		final int widthOriginal = originalMutable.getHeight() + left;
		final int heightOriginal = originalMutable.getHeight() + top;

		Rect newSourceRect = new Rect(left, top, widthOriginal, heightOriginal);
		canvas.drawBitmap(originalMutable, null, newSourceRect, paint);

		return Bitmap.createScaledBitmap(newBitmap, Math.round(newBitmap.getWidth() * scale),
				Math.round(newBitmap.getHeight() * scale), false);

	}

	/**
	 * The circle's diameter equals size, centred at (size/2, size/2), so it touches all four edges
	 * of a size-by-size canvas.
	 */
	private static void drawCircle(final Canvas canvas, final int color, final int size) {
		final Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(color);
		final float r = ((float) size) / 2.0f;
		canvas.drawCircle(r, r, r, p);
	}
}

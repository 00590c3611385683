/*
 * Shows the stops of the line held by LineActivity as numbered flag markers on a Google map, and
 * lets the user open next-stop times or schedules from a marker's info window. onCreateView builds
 * a MapView and requests the map asynchronously; onMapReady stores the map and installs its
 * listeners, and the map's first camera change triggers loadPoints. The going/return tabs ask the
 * activity to switch direction and then redraw the markers. Each marker's snippet carries its stop
 * id as text, which the click listener and the info window adapter parse back to find the stop.
 */
package pt.beware.buscore.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.LineActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Line;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopLine;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.buscore.utils.Utils;

/**
 * Map to draw lines markers.
 */
public class LineMap extends Fragment implements OnMapReadyCallback {
    /**
     * Rebuilt on every loadPoints call and holds only the stops that were drawn, so its size tells
     * whether any bounds were collected.
     */
    private List<MarkerOptions> markers;
    private LineActivity activity;
    private MapView mapView;
    /**
     * Stays null until onMapReady runs with Google Play services available; switchToReturn checks
     * it before redrawing.
     */
    private GoogleMap map;
    private LinearLayout tabGoing;
    private LinearLayout tabReturn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_line_map, null);
        final LinearLayout layoutTabsGoingReturn = v.findViewById(R.id.tabs_ida_volta);
        createAndAttachMapView(v.findViewById(R.id.map_container), savedInstanceState);

        activity = (LineActivity) getActivity();

        // When the fragment is not attached there is no activity to read stops from, so no view is
        // returned.
        if (activity == null)
            return null;

        markers = new ArrayList<>();

        tabGoing = v.findViewById(R.id.tab_going);
        tabGoing.setOnClickListener(v1 -> switchToReturn(false));

        tabReturn = v.findViewById(R.id.tab_return);
        tabReturn.setOnClickListener(v12 -> switchToReturn(true));

        // A single-trip line has no return direction, so the tabs are hidden; otherwise their
        // selection mirrors the activity's current direction.
        if (activity.isSingleTrip) {
            layoutTabsGoingReturn.setVisibility(View.GONE);
        } else {

            tabGoing.setSelected(!activity.isReturn());
            tabReturn.setSelected(activity.isReturn());
        }

        return v;
    }

    private void createAndAttachMapView(ViewGroup group, Bundle savedInstanceState) {
        Utils.print("Getting mapView");

        // The map view is built in code and inserted as the first child of the container, so the
        // other views in the container come after it.
        mapView = new MapView(getActivity(), new GoogleMapOptions());
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        group.addView(mapView, 0);

        try {
            // Initializing the maps library lets factories such as BitmapDescriptorFactory be
            // used; a failure is only logged and setup continues.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            Log.e("", "" + e.getMessage(), e);
        }
    }

    private void switchToReturn(boolean isReturn) {
        activity.switchToReturnTrip(isReturn);
        tabGoing.setSelected(!isReturn);
        tabReturn.setSelected(isReturn);
        // Before the map is ready only the tabs change; the markers for the new direction are
        // drawn by the first loadPoints call.
        if (map != null)
            loadPoints();
    }

    private void loadPoints() {
        // Clearing first removes the markers of the previous direction, since each call redraws
        // the whole set.
        map.clear();

        List<Stop> lineStops = activity.getLineStops();
        markers = new ArrayList<>();

        if (lineStops != null) {
            // One-based stop position that becomes the number painted on the flag.
            int pos = 1;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Stop stop : lineStops) {
                // A stop at exactly latitude 0 and longitude 0 is treated as having no coordinates
                // and gets no marker.
                if (stop.getLatitude() != 0 || stop.getLongitude() != 0) {

                    Bitmap bitmap = drawTextToBitmap(getActivity(), R.drawable.icon_flag_map,
                            pos);

                    MarkerOptions m;
                    if (map != null) {
                        m = new MarkerOptions().position(new LatLng(stop.getLatitude(), stop.getLongitude())).title(stop.getName()).icon(BitmapDescriptorFactory
                                .fromBitmap(bitmap)).snippet(String.valueOf(stop.getId()));
                        markers.add(m);
                        map.addMarker(m);
                        builder.include(m.getPosition());
                    }
                }
                // The position advances for skipped stops too, so flag numbers keep the line
                // order: if the first stop has no coordinates, the second stop's flag still shows
                // 2.
                pos++;
            }

            // LatLngBounds.Builder.build throws when no point was included, so the camera only
            // moves when at least one marker exists; the 80 dp padding keeps edge markers off the
            // screen border.
            if (markers.size() > 0) {

                CameraUpdate cu;
                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(80));
                map.animateCamera(cu);
            }
        } else {
            Utils.print("No circulation. (null)");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A MapView must receive its host's lifecycle calls; these three overrides forward pause,
        // destroy and resume.
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Decodes the flag drawable, makes a mutable copy and paints the number in white bold text
     * sized 16 dp, placed toward the right and upper part of the image.
     */
    public Bitmap drawTextToBitmap(Context gContext,
                                   int gResId,
                                   int number) {
        String numero = String.valueOf(number);

        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setFakeBoldText(true);
        // Text size scales with screen density, e.g. density 2 gives 32 px.
        paint.setTextSize((int) (16 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw the number onto the flag
        Rect bounds = new Rect();
        paint.getTextBounds(numero, 0, numero.length(), bounds);

        // Example: a 60×80 px flag and a 20×20 px text box give x = 40 and y = 100; a two-digit
        // number is drawn at 32, a single digit at 28, both at y 40.
        int x = (canvas.getWidth() - bounds.width());
        int y = (canvas.getHeight() + bounds.height());

        double xDouble = x * 0.8;

        // Single-digit numbers are narrower, so they start further left to stay roughly centered
        // on the flag.
        if (number < 10)
            xDouble = x * 0.7;

        double yDouble = y * 0.4;

        canvas.drawText(numero, (int) xDouble, (int) yDouble, paint);

        return bitmap;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts with the horizontal dpi against the 160 dpi baseline: 80 dp at 320 xdpi gives
        // 160 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without Google Play services the map is not used; instead the installer dialog is
        // offered, and only once per activity because the activity keeps the shown flag.
        if (GooglePlay.isAvailable(getActivity())) {
            Utils.print("Getting map");
            map = googleMap;
            // The first camera change after the map appears turns off zoom controls, enables the
            // location button and draws the markers; the listener then removes itself so later
            // pans and zooms do not redraw.
            map.setOnCameraChangeListener(cameraPosition -> {
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                loadPoints();
                //removes the onChangeListener
                map.setOnCameraChangeListener(null);
            });

            // Tapping an info window resolves the marker's stop and either starts a schedule
            // search or opens the next stops screen, following the same rules as a row tap in
            // LineSpine.
            map.setOnInfoWindowClickListener(marker -> {
                List<Stop> stopsLine = activity.getLineStops();

                Stop stop = null;
                Line line = activity.getLine();

                //get stop enriched
                stop = SharedObjects.getInstance().getAllStopsMap().get(Integer.valueOf(marker.getSnippet()));

                StopLine stopline = null;

                // Picks the link for this line in the direction currently shown; when none
                // matches, the tap does nothing.
                for (StopLine sl : stop.getStopLineCollection()) {
                    if (sl.getLine().getId() == line.getId()
                            && sl.isReturn() == activity.isReturn()
                            ) {
                        stopline = sl;
                        break;
                    }
                }

                if (stopline != null) {
                    boolean lastStop = false;
                    // In either direction, the stop whose path order equals the stop count is
                    // terminal, as in LineSpine.
                    if (stopline.getOrderPath() == stopsLine.size()) {
                        lastStop = true;

                    }
                    if (lastStop) {
                        Toast.makeText(getActivity(), R.string.line_spine_last_stop, Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        // When the line was reached from a search, the tapped stop becomes the
                        // origin and the line's last stop the destination before the schedule task
                        // starts.
                        if (activity.isFromSearch()) {
                            activity.setOriginZone(stop);
                            activity.setDestinationZone(stopsLine.get(stopsLine.size() - 1));
                            activity.startGetSchedulesTask();
                        } else {
                            String lineCode = line.getCompanyId();
                            // Profiles without alphanumeric line codes keep only digits and dots,
                            // e.g. "L12A" becomes "12".
                            if (!Config.getProfile().hasAlphanumericLinecode()) {
                                lineCode = lineCode.replaceAll("[^\\d.]", "");
                            }

                            Intent intent = new Intent(getActivity(), NextStopsActivity.class);
                            intent.putExtra(NextStopsActivity.ORIGIN_STOP, stop);
                            intent.putExtra(NextStopsActivity.LINE_CODE, lineCode);
                            intent.putExtra(NextStopsActivity.LINE_IS_GOING, !activity.isReturn());
                            startActivity(intent);
                        }
                    }
                }
            });

            // Supplies only the contents of the info window: an optional operator zone name in
            // gray above the stop name in bold.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                // Return the contents shown inside the default info window frame
                @Override
                public View getInfoContents(Marker marker) {

                    LinearLayout infoWindow = new LinearLayout(getActivity());

                    infoWindow.setOrientation(LinearLayout.VERTICAL);
                    infoWindow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    infoWindow.setGravity(Gravity.CENTER);

                    boolean showOpView = Config.getProfile().showOperatorZoneInMap();

                    // The stop is looked up again by the snippet id to reach its operator zone.
                    Stop markerStop = Data.getInstance().getStop(Integer.parseInt(marker.getSnippet()));

                    OperatorZone operatorZone = Data.getInstance().getOperatorZoneByID(markerStop.getZoneId());

                    if (showOpView) {
                        TextView Zone = new TextView(getActivity());
                        Zone.setText(operatorZone.getName());
                        Zone.setTextColor(Color.GRAY);
                        infoWindow.addView(Zone);
                    }

                    TextView title = new TextView(getActivity());
                    title.setText(marker.getTitle());
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextColor(getResources().getColor(R.color.app_first_color));
                    infoWindow.addView(title);

                    return infoWindow;
                }

                // Return null to keep the default info window frame
                @Override
                public View getInfoWindow(Marker arg0) {

                    // Returning null here makes the map draw its default frame around
                    // getInfoContents.
                    return null;
                }
            });
        } else {
            if (!activity.hasShownWarning()) {
                GooglePlay.displayGooglePlayInstallerDialog(getActivity());
                activity.setShownWarning(true);
            }
        }
    }
}

/*
 * Shows the stops of a single trip as numbered flag markers on a Google map and zooms to fit them.
 * The stop list is taken from the hosting SingleLineTrip activity when the view is created, and
 * the map is requested asynchronously. Once the map is ready, the first camera change builds the
 * markers, adds them, animates the camera and then removes its own listener. Marker icons are
 * drawn by stamping each stop's position number onto a copy of a flag drawable.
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
import pt.beware.buscore.SingleLineTrip;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.StopTime;
import pt.beware.buscore.misc.GooglePlay;
import pt.beware.buscore.misc.SharedObjects;

public class SingleLineTripMap extends SupportMapFragment implements OnMapReadyCallback {

    private GoogleMap map;
    /**
     * Stop times in trip order, taken from the activity.
     */
    private ArrayList<StopTime> points;
    /**
     * An empty list means the markers have not been computed yet.
     */
    private ArrayList<MarkerOptions> markers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        points = ((SingleLineTrip) getActivity()).getStops();
        markers = new ArrayList<>();
        getMapAsync(this);

        return v;
    }

    private void loadPoints() {

        // The list is filled only while empty, so later calls reuse the markers built the first
        // time.
        if (markers.size() == 0) {
            int i = 1;
            for (StopTime time : points) {

                Stop stop = SharedObjects.getInstance().getAllStopsMap().get(time.getStopId());

                // Stops with a zero latitude or longitude get no marker, but i still advances, so
                // numbers match trip position: if the second stop is skipped, the third is still
                // labelled 3.
                if (stop.getLatitude() != 0 && stop.getLongitude() != 0) {
                    Bitmap bmp = drawTextToBitmap(getActivity(), R.drawable.icon_flag_map, i);
                    MarkerOptions marker =
                            new MarkerOptions().position(new
                                    LatLng(stop.getLatitude(), stop.getLongitude())).title(stop.getName()).icon(BitmapDescriptorFactory.fromBitmap(bmp));
                    markers.add(marker);
                }

                i++;
            }
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        //the include method will calculate the min and max bound.
        for (MarkerOptions marker : markers) {
            builder.include(marker.getPosition());
            map.addMarker(marker);
        }

        // Bounds are built only when there is a marker, since the builder needs at least one
        // point.
        if (markers.size() > 0) {
            LatLngBounds bounds = builder.build();
            int padding = dpToPx(80); // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.animateCamera(cu);
        }

    }

    public Bitmap drawTextToBitmap(Context mContext, int resourceId, int number) {

        String mText = String.valueOf(number);

        Resources resources = mContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);

        android.graphics.Bitmap.Config bitmapConfig =
                bitmap.getConfig();

        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // Decoded resource bitmaps are immutable, so the canvas draws on a mutable copy.
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        // text size in pixels
        paint.setTextSize((int) (16 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect bounds = new Rect();
        paint.getTextBounds(mText, 0, mText.length(), bounds);
        // Text is placed using the space left over: for a 100 by 120 pixel flag and a two-digit
        // label 20 wide and 30 tall, x is 80 × 0.8 = 64 and y is 150 × 0.4 = 60. Single digits use
        // 0.7 and sit further left.
        int x = (bitmap.getWidth() - bounds.width());
        int y = (bitmap.getHeight() + bounds.height());

        double mult = 0.8;
        if (number < 10) {
            mult = 0.7;
        }
        canvas.drawText(mText, (int) (x * mult), (int) (y * 0.4), paint);

        return bitmap;

    }

    public int dpToPx(int dp) {
        // Divides the horizontal dpi by the 160 dpi baseline, so 80 dp on a 320 xdpi screen gives
        // 160 pixels.
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is used only when Google Play services are reported available. Otherwise the
        // installer dialog is shown once per activity, tracked by the activity's warning flag.
        if (GooglePlay.isAvailable(getActivity())) {
            map = googleMap;
            // Marker loading waits for the first camera change after the map is ready.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition arg0) {
                    // Move camera.

                    loadPoints();

                    // Remove listener to prevent position reset on camera move.
                    map.setMyLocationEnabled(true);
                    map.setOnCameraChangeListener(null);
                }
            });


            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        } else if (! ((SingleLineTrip) getActivity()).hasShownWarning()) {
            GooglePlay.displayGooglePlayInstallerDialog(getActivity());
            ((SingleLineTrip) getActivity()).setShownWarning(true);
        }
    }
}

// Stand-in for Google Play services' GoogleMap: keeps the markers, camera, UI settings and listeners of a map
// that MapView draws as a plain view; clickMarker and clickInfoWindow let a run tap them as a user would.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final MapView view;
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextMarkerId = new AtomicInteger();
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- what the code calls

    /** May be called from any thread (the code adds markers from an AsyncTask). */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId.getAndIncrement(), options);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        onMain(this::hideInfoWindow);
        view.postInvalidate();
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.apply(this));
    }

    /** Ends where moveCamera would; the listeners hear of it afterwards, as after an animation. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.move.apply(this));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Like the real map, switching it on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    // ---- what a run does as a user would

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * A tap on the marker: the click listener runs, and unless it returns true the map does what
     * it does by default (opens the marker's info window and centres the camera on it).
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        showInfoWindow(marker);
        setCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
    }

    /** A tap on the marker's info window: the info window click listener runs. */
    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The open info window as the map shows it (also a child of the map's view), or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- used by Marker and MapView

    /**
     * Opens the marker's info window: the adapter's window, else the adapter's contents in the
     * default frame, else the default contents (title and snippet; none without a title).
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null) {
                if (marker.getTitle() == null) return;
                contents = defaultContents(marker);
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            int padding = Math.round(8 * density());
            frame.setPadding(padding, padding, padding, padding);
            frame.addView(contents);
            window = frame;
        }
        window.setOnClickListener(v -> clickInfoWindow(marker));
        infoWindowMarker = marker;
        infoWindowView = window;
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) onMain(this::hideInfoWindow);
        view.postInvalidate();
    }

    public void markerChanged(Marker marker) {
        view.postInvalidate();
        if (marker == infoWindowMarker) onMain(view::requestLayout);
    }

    /** The map's size; before layout, the screen's. */
    int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** Posts the camera change and idle events, as the map does once it has loaded or moved. */
    void postCameraEvents() {
        view.handler.post(() -> {
            if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    private void setCamera(CameraPosition next) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        next = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (next.equals(camera)) return;
        camera = next;
        view.postInvalidate();
        onMain(view::requestLayout);
        postCameraEvents();
    }

    private void hideInfoWindow() {
        if (infoWindowView != null) view.removeView(infoWindowView);
        infoWindowView = null;
        infoWindowMarker = null;
    }

    private View defaultContents(Marker marker) {
        LinearLayout contents = new LinearLayout(view.getContext());
        contents.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(view.getContext());
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        contents.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(view.getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            contents.addView(snippet);
        }
        return contents;
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else view.handler.post(action);
    }

    // ---- listener types

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Only android-maps-utils' MarkerManager names it; the code sets no drag listener. */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}

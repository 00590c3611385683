// Stand-in for Google Play services' MapView: a plain view that draws its GoogleMap's markers (on a flat
// background, no tiles) and hands the map to getMapAsync's callback.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;
import java.util.WeakHashMap;

public class MapView extends FrameLayout {

    /** Every callback and event of this map goes through it; onDestroy drops what is pending. */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this);
    private final Map<BitmapDescriptor, Bitmap> icons = new WeakHashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap defaultIcon;
    private boolean loaded;

    public MapView(Context context) {
        this(context, new GoogleMapOptions());
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setWillNotDraw(false);
    }

    /**
     * The callback gets the map on the main thread; after the first one the map, now loaded,
     * reports its camera once (change and idle), as the real map does.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            callback.onMapReady(map);
            if (!loaded) {
                loaded = true;
                map.postCameraEvents();
            }
        });
    }

    /** The stand-in has no tiles or GL surface to create, resume or pause. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 228, 216));
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            Bitmap icon = icon(marker);
            Point point = projection.toScreenLocation(marker.getPosition());
            canvas.drawBitmap(icon, point.x - marker.getAnchorU() * icon.getWidth(),
                    point.y - marker.getAnchorV() * icon.getHeight(), paint);
        }
    }

    /** The open info window stands above its marker's image. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View window = map.getInfoWindowView();
        Marker marker = map.getInfoWindowMarker();
        if (window == null || marker == null) return;
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        int bottomEdge = Math.round(point.y - marker.getAnchorV() * icon(marker).getHeight());
        int leftEdge = point.x - window.getMeasuredWidth() / 2;
        window.layout(leftEdge, bottomEdge - window.getMeasuredHeight(), leftEdge + window.getMeasuredWidth(), bottomEdge);
    }

    private Bitmap icon(Marker marker) {
        BitmapDescriptor descriptor = marker.getIcon();
        if (descriptor != null) return icons.computeIfAbsent(descriptor, d -> d.getBitmap(getContext()));
        if (defaultIcon == null) {
            // The default marker: a red disc with a dark rim
            int size = Math.round(24 * getResources().getDisplayMetrics().density);
            defaultIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(defaultIcon);
            Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
            disc.setColor(Color.rgb(120, 20, 20));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, disc);
            disc.setColor(Color.rgb(220, 50, 40));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3, disc);
        }
        return defaultIcon;
    }
}

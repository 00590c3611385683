// Stand-in for Google Play services' FusedLocationProviderClient: the device's position comes from Android's
// LocationManager (last known location, and updates from each provider but the passive one).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    /** As in the real service, a callback is registered once per app, whichever client did it. */
    private static final Map<LocationCallback, android.location.LocationListener> registered = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return new Task<>(lastLocation(context));
    }

    /** A null looper means the calling thread's. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener =
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        registered.put(callback, listener);
        requestUpdates(context, request, looper != null ? looper : Looper.myLooper(), listener);
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = registered.remove(callback);
        if (listener != null) locationManager(context).removeUpdates(listener);
        return new Task<>(null);
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest of the providers' last known locations, or null. */
    static Location lastLocation(Context context) {
        LocationManager manager = locationManager(context);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    static void requestUpdates(Context context, LocationRequest request, Looper looper, android.location.LocationListener listener) {
        LocationManager manager = locationManager(context);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, listener, looper);
            }
        }
    }
}

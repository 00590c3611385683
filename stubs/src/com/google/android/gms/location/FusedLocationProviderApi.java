// Stand-in for Google Play services' FusedLocationProviderApi (LocationServices.FusedLocationApi): the same
// LocationManager-based position as FusedLocationProviderClient, through a connected GoogleApiClient.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Forward> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        requireConnected(client);
        return FusedLocationProviderClient.lastLocation(client.getContext());
    }

    /** Updates come on the calling thread's looper, and stop when the client disconnects. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        requireConnected(client);
        removeLocationUpdates(client, listener);
        Forward forward = new Forward(client, listener);
        registered.put(listener, forward);
        FusedLocationProviderClient.requestUpdates(client.getContext(), request, Looper.myLooper(), forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forward forward = registered.remove(listener);
        if (forward != null) forward.stop();
    }

    private static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    private class Forward implements android.location.LocationListener {
        private final GoogleApiClient client;
        private final LocationListener listener;

        Forward(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (client.isConnected()) {
                listener.onLocationChanged(location);
            } else {
                // This stub stops the updates only when one arrives after the client has
                // disconnected, unlike Google Play services, which drops a client's location
                // requests as soon as it disconnects.
                registered.remove(listener, this);
                stop();
            }
        }

        void stop() {
            FusedLocationProviderClient.locationManager(client.getContext()).removeUpdates(this);
        }
    }
}

// Stand-in for Google Play services' LocationCallback: gets the location updates of a FusedLocationProviderClient.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

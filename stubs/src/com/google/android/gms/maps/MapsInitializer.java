// Stand-in for Google Play services' MapsInitializer: reports whether the maps service can be used.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns a ConnectionResult code, SUCCESS when the services are there. */
    public static int initialize(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}

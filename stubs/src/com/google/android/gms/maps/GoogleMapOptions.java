// Stand-in for Google Play services' GoogleMapOptions: the options a MapView starts with (the code sets none).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}

package pt.beware.buscore.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks for Google Play services, which the maps and the location need.
 */
public class GooglePlay {

    private static final int REQUEST_INSTALL = 9000;

    public static boolean isAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Shows the services' own dialog that offers to install or update them; nothing when they are
     * available.
     */
    public static void displayGooglePlayInstallerDialog(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        Dialog dialog = availability.getErrorDialog(activity, availability.isGooglePlayServicesAvailable(activity), REQUEST_INSTALL);
        if (dialog != null) {
            dialog.show();
        }
    }
}

/*
 * Application subclass that keeps itself in a static field on start and answers which operator the
 * profile from Config.getProfile() belongs to.
 */
package pt.beware.buscore;

import android.app.Application;
import android.graphics.drawable.Drawable;

import pt.beware.buscore.misc.Config;
import pt.beware.buscore.profiles.BusProfile;

public class BusCore extends Application {

    public static BusCore instance;
    public Drawable background;

    public static BusCore getInstance() {

        // Returns null when called before onCreate has run.
        return BusCore.instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BusCore.instance = this;
    }

    public static boolean isTransdev() {

        // Matches the profile's operator ID against one BusProfile constant; isMateus and isRL do
        // the same with their own constants.
        return Config.getProfile().getOperatorID() == BusProfile.TRANSDEV;
    }

    public static boolean isMateus() {

        return Config.getProfile().getOperatorID() == BusProfile.MATEUS;
    }

    public static boolean isRL() {

        return Config.getProfile().getOperatorID() == BusProfile.RL;
    }
}

package pt.beware.buscore.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.R;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.usersession.User;

/**
 * Static wrapper around one private SharedPreferences file whose name comes from the app_name
 * resource.
 */
public class SPManger {

    private static String PREFS_NAME;

    /**
     * Cached after the first call. Example: an app_name of "bus" gives "BUS_PREFS".
     */
    private static String getPrefsName() {
        if (PREFS_NAME == null) {
            PREFS_NAME = BusCore.getInstance().getString(R.string.app_name).toUpperCase() + "_PREFS";
        }
        return PREFS_NAME;
    }

    private static String APP_PREFS;

    // preferences names
    private static String LANGUAGE = "APP_LANG";
    /**
     * Evaluated during class initialisation, so BusCore.getInstance() must already be non-null
     * before any SPManger member is touched.
     */
    private static String DEFAULT_LANG = BusCore.getInstance().getResources().getString(R.string.flavor_lang);
    private static String FIRST_TIME = "first_time";
    private static boolean DEFAULT_FIRST_TIME = true;
    private static String CURRENT_CIC_PREF = "current_cic";
    private static int DEFAULT_CURRENT_CIC = 1;
    private static String STORE_REG_ID = "store_reg_id";
    private static String USER_DATA = "user_data";



    /**
     * Every accessor must run this before getSharedPreferences, otherwise APP_PREFS is still null
     * and a different preferences file is opened.
     */
    private static void init() {
        APP_PREFS = getPrefsName();
    }



    /**
     * Resolves the stored CIC id, defaulting to 1, against the saved CIC list. If that id is not
     * in the list, the first listed CIC is persisted and returned. Returns null only when no CICs
     * are stored.
     */
    public static CIC getCurrentCIC() {
        init();
        CIC cic = VersionsManager.getCIC(getParameter(BusCore.getInstance(), CURRENT_CIC_PREF, DEFAULT_CURRENT_CIC));
        if (cic != null) return cic;
        List<CIC> cics = VersionsManager.getCICs();
        if (cics == null || cics.size() <= 0) return null;
        CIC localCIC =cics.get(0);
        if (localCIC == null) return null;
        saveCurrentCIC(localCIC);
        return localCIC;
    }

    public static void saveCurrentCIC(int cicCode) {
        init();
        setParameter(BusCore.getInstance(), CURRENT_CIC_PREF, cicCode);
    }

/*
==========================================
Preference getters and setters
 */

    public static String getLanguage() {
        // Chooses the default when no language has been saved: "pt" for single-language profiles,
        // for empty country codes, and for codes starting with "pt" or "prt"; "en" otherwise. A
        // value saved earlier always overrides this default.
        init();
        String isoCode = Locale.getDefault().getISO3Country();
        String language = "pt";
        if (!Config.getProfile().isMultiLanguage()) {
            language = "pt";
        } else if (isoCode.equals("") || (isoCode.toLowerCase().startsWith("pt")) || isoCode.toLowerCase().startsWith("prt")) {
            language = "pt";
        }else{
            language = "en";
        }
        return getStringParameter(BusCore.getInstance(), LANGUAGE, language);
    }

    public static void setLanguage(String language) {
        init();
        setParameter(BusCore.getInstance(), LANGUAGE, language);
    }

    public static void saveCurrentCIC(CIC currentCIC) {
        init();
        // Stores the CIC's id, the same key that saveCurrentCIC(int) writes. currentCIC must be
        // non-null.
        setParameter(BusCore.getInstance(), CURRENT_CIC_PREF, currentCIC.getId());
    }

    public static boolean isFirstTime() {
        init();
        return getParameter(BusCore.getInstance(), FIRST_TIME, DEFAULT_FIRST_TIME);
    }

    public static void setFirstTime(boolean firstTime) {
        init();
        setParameter(BusCore.getInstance(), FIRST_TIME, firstTime);
    }

    public static void setStoreRegistrationID(String regId) {
        init();
        setParameter(BusCore.getInstance(), STORE_REG_ID, regId);
    }

    public static String getStoreRegistrationID() {
        init();
        return getStringParameter(BusCore.getInstance(), STORE_REG_ID, null);
    }

    /**
     * Stored as Gson JSON and read back with the same Gson defaults. Field changes in User affect
     * how previously stored data deserializes.
     */
    public static void setUserData(User user) {
        Gson gson = new Gson();
        String userJson =gson.toJson(user);
        init();
        setParameter(BusCore.getInstance(), USER_DATA, userJson);
    }

    public static User getUserData() {
        init();
        String userJson = getStringParameter(BusCore.getInstance(), USER_DATA, null);
        if (userJson == null) return null;
        Gson gson = new Gson();
        return gson.fromJson(userJson, User.class);
    }


    /**
     * Get a reference to the {@link SharedPreferences} that the application tags will be stored
     *
     * @param ctx
     *            The application context
     */
    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Set a parameter and save it in the app preferences
     *
     * @param ctx
     *            the Application context
     */
    public static void setParameter(Context ctx, String param, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putInt(param, value);
        // apply() writes asynchronously. A read in the same process sees the new value
        // immediately, but the write reaches disk later.
        editor.apply();
    }

    /**
     * Set a parameter and save it in the app preferences
     *
     * @param ctx
     *            the Application context
     */
    public static void setParameter(Context ctx, String param, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(param, value);
        editor.apply();
    }

    /**
     * Set the value of a boolean parameter
     *
     * @param param
     *            the parameter name
     * @param value
     *            the desired value for the boolean parameter
     */
    public static void setParameter(Context ctx, String param, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(param, value);
        editor.apply();
    }

    /**
     * Get int value of a parameter from the app preferences
     *
     * @param ctx
     *            The application context
     * @param param
     *            the parameter name
     * @param defaultValue
     *            the default value of the parameter case it is not set
     */
    public static int getParameter(Context ctx, String param, int defaultValue) {
        return getSharedPreferences(ctx).getInt(param, defaultValue);
    }

    /**
     * Get boolean value of a parameter from the app preferences
     *
     * @param ctx
     *            the Application context
     * @param param
     *            the desired parameter
     * @param defaultValue
     *            the default value of the parameter case it is not set
     */
    public static boolean getParameter(Context ctx, String param, boolean defaultValue) {
        return getSharedPreferences(ctx).getBoolean(param, defaultValue);
    }

    /**
     * Get String value of a parameter from the app preferences
     *
     * @param ctx
     *            the application context
     * @param param
     *            the desired parameter
     * @param defaultValue
     *            the default param value in case it is not set
     */
    public static String getStringParameter(Context ctx, String param, String defaultValue) {
        return getSharedPreferences(ctx).getString(param, defaultValue);
    }
}

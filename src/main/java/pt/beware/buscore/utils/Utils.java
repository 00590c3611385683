/*
 * Static helpers for logging, text and Android permissions. The logger writes only when the active
 * Config profile enables logs, and it prefixes each message with the calling file and method in a
 * fixed-width column. The text helpers title-case names while keeping short Portuguese connector
 * words lowercase, and strip accents. isInternetAvailable reads BasicActivity's static context, so
 * that context must be set before it is called.
 */
package pt.beware.buscore.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;

import pt.beware.buscore.BasicActivity;
import pt.beware.buscore.misc.Config;

public class Utils {

    private static String TAG = "BusCore";

    public synchronized static void print(String s) {

        if (Config.getProfile().logsEnabled()) {

            StringBuffer logmsg = new StringBuffer();
            // Element 1 of a fresh stack trace is the method that called print, so a call from
            // SurveyIntro.onCreateView yields "[SurveyIntro][onCreateView]", 27 characters, which
            // rightPad widens to 30.
            String classname = "[" + new Exception().getStackTrace()[1].getFileName().replace(".java", "") + "][" + new Exception().getStackTrace()[1].getMethodName() + "]";
            logmsg.append(rightPad(classname, 30) + " ");
            logmsg.append(s);

            Log.v(TAG, logmsg.toString());

        }

    }

    public static String rightPad(String s, int l) {
        // Longer input is cut to l characters so the column never overflows. Shorter input gets l
        // minus its length in spaces, so "abc" with l 5 becomes "abc" plus two spaces.
        if (s.length() > l) return s.substring(0, l);
        String temp = "";
        int dif = l - s.length();
        for (int i = 0; i < dif; i++) temp = temp + " ";
        return s + temp;
    }

    public static String capitalizeFirstLetter(String text) {

        // capitalizeFully lowercases everything and uppercases the letter after each listed
        // delimiter. The replaces then lower the listed words only when a space sits on both
        // sides, so "RUA DA PRAIA" becomes "Rua da Praia", while a connector at the start, at the
        // end or beside punctuation stays capitalized.
        return WordUtils.capitalizeFully(text, '.', '(', ')', '-', ' ', ',').replace(" De ", " de ").replace(" Do ", " do ").replace(" Da ", " da ").replace(" Dos ", " dos ").replace(" Das ", " das ").replace(" A ", " a ").replace(" O ", " o ").replace(" Os ", " os ").replace(" As ", " as ");

    }

    private static boolean isWordConnector(String s) {

        s = s.toLowerCase();
        return (s.equals("dos") || s.equals("das") || s.equals("o") || s.equals("a") || s.equals("os") || s.equals("as") || s.equals("do") || s.equals("de") || s.equals("da"));

    }

    public static String ignoreAccents(String text) {

        // NFD splits each accented letter into its base letter plus combining marks, which the
        // pattern deletes, so "São João" becomes "Sao Joao".
        String nfdNormalizedString = Normalizer.normalize(text, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");

    }

    public static boolean isInternetAvailable() {

        ConnectivityManager conn = (ConnectivityManager) BasicActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False both when there is no active network and when one exists but is not connected.
        return conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnected();

    }

    public static boolean hasLocationPermission(Context ctx) {
        // Either fine or coarse location is enough for true.
        return ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Fragment fragment, int reqCode) {
        // Both location permissions are asked in one request, and the result returns to this
        // fragment's onRequestPermissionsResult with reqCode.
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, reqCode);
    }

    public static void requestLocationPermission(Activity activity, int reqCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, reqCode);
    }

    public static boolean hasCallPhonePermission(Context ctx) {
        return ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCallPhonePermission(Fragment fragment, int reqCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, reqCode);
    }

    public static void requestCallPhonePermission(Activity activity, int reqCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, reqCode);
    }

}

package pt.beware.surveys.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {


    private static boolean debug = true;

    private static String TAG = "surveys";

    public static void print(String m){
        if (debug) {
            // Stack index 1 is the caller of print, so the tag shows the file and method that
            // logged the message.
            String className = new Exception().getStackTrace()[1].getFileName().replace(".java", "");
            String methodName = new Exception().getStackTrace()[1].getMethodName();
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss");
            // The prefix is padded to 60 characters so that messages line up.
            m = Utils.rightPad("[" + df.format(c.getTime()) + "] [" + className + "][" + methodName + "]", 60) + m;

            Log.v(TAG, m);
        }

    }

    /**
     * A value longer than len is cut to len - 1 characters and a space, so that it too is len
     * long and apart from what follows; shorter values are padded with spaces to exactly len.
     */
    public static String rightPad(String value, int len) {
        if (value.length() > len) {
            return value.substring(0, len - 1) + " ";
        }
        String padding = "";
        for (int i = 0; i < len - value.length(); i++) {
            padding += " ";
        }
        return value +padding;
    }
}

package pt.beware.buscore.utils;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date texts for the screens and the server requests.
 */
public class CalendarUtils {

    /**
     * Formats the calendar with a SimpleDateFormat pattern, e.g. "dd-MM-yyyy HH:mm".
     */
    public static String getStringFromCalendar(Calendar calendar, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Full weekday name in the app's language, capitalised, for a Calendar.DAY_OF_WEEK value.
     */
    public static String getCompleteWeekday(Context context, int dayOfWeek) {
        Locale locale = getLocale(context);
        return capitalize(DateFormatSymbols.getInstance(locale).getWeekdays()[dayOfWeek], locale);
    }

    /**
     * Full month name in the app's language, capitalised, for a Calendar.MONTH value (0-based).
     */
    public static String getCompleteMonth(Context context, int month) {
        Locale locale = getLocale(context);
        return capitalize(DateFormatSymbols.getInstance(locale).getMonths()[month], locale);
    }

    private static String capitalize(String text, Locale locale) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(locale) + text.substring(1);
    }

    private static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}

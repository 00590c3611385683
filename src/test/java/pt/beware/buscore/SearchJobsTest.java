package pt.beware.buscore;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 to 13: the search tab, the trip results, their prices and the itinerary, run from the
 * launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends WithStandInServer {

    @After
    public void dialogsClosed() {
        // A dialog that closes itself a second later (the favourite's) closes within its own test
        long end = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Job 10: an empty origin is refused; the origin typed and picked from the suggestions, a line,
     * the destination narrowed by the parish filter and then picked among the stops nearest the
     * device, direct only and a return date; the search opens the results of that search, whose
     * return trips are asked for on the return date, direct only (the filter's first district,
     * county and parish were never suggested; SearchParameters lost direct only).
     */
    @Test
    public void searchForm() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        focusWindow(home);
        AutoCompleteTextView origin = home.findViewById(R.id.origin_et);
        AutoCompleteTextView destination = home.findViewById(R.id.destination_et);

        home.findViewById(R.id.search_bt).performClick();
        app.runUntilQuiet(300, 3000);
        assertEquals(home.getString(R.string.main_search_error_origin), ShadowToast.getTextOfLatestToast());
        assertSame(home, app.current());

        pick(app, origin, "eric", "Ericeira");
        assertEquals("Ericeira", origin.getText().toString());
        assertEquals(2, home.getOriginZone().getId());

        // A line narrows the destinations to the zones it serves
        pick(app, home.findViewById(R.id.line_et), "malveira", "10 - Ericeira - Malveira Via Mafra");
        assertEquals(Arrays.asList("Ericeira", "Mafra", "Malveira"), suggestions(app, destination, "a").subList(1, 4));

        // The district, county and parish filter of the destination
        home.findViewById(R.id.destination_filter_button).performClick();
        FilterODActivity filter = app.runUntilShown(FilterODActivity.class, 10000);
        app.runUntilQuiet(300, 5000);
        focusWindow(filter);
        pick(app, filter.findViewById(R.id.distrito_ac_text_view), "lis", "Lisboa");
        pick(app, filter.findViewById(R.id.concelho_ac_text_view), "maf", "Mafra");
        assertEquals(Arrays.asList("Mafra", "Malveira"), suggestions(app, filter.findViewById(R.id.freguesia_ac_text_view), "ma"));
        pick(app, filter.findViewById(R.id.freguesia_ac_text_view), "maf", "Mafra");
        filter.findViewById(R.id.confirm_filter_button).performClick();
        app.runUntilShown(HomeTabsActivity.class, 10000);
        assertTrue(home.findViewById(R.id.destination_filter_button).isSelected());
        assertEquals(Arrays.asList("Mafra"), suggestions(app, destination, "a").subList(1, 2));

        // The stops nearest the device, from the list
        grantLocation(38.9372, -9.3268);
        home.findViewById(R.id.near_destination_bt).performClick();
        LocationChoice near = app.runUntilShown(LocationChoice.class, 10000);
        app.runUntilQuiet(300, 5000);
        View first = row(near.findViewById(R.id.list), 0);
        assertEquals("Mafra Palácio", text(first, R.id.stop_name));
        assertEquals("34m", text(first, R.id.stop_distance));
        first.performClick();
        app.runUntilShown(HomeTabsActivity.class, 10000);
        assertEquals("Mafra Palácio", destination.getText().toString());
        assertEquals(102, home.getDestinationStop().getId());
        assertEquals(1, home.getDestinationZone().getId());

        assertTrue(((android.widget.CheckBox) home.findViewById(R.id.direct_cb)).isChecked());
        home.findViewById(R.id.return_date_text).performClick();
        Calendar back = Calendar.getInstance();
        back.add(Calendar.DAY_OF_MONTH, 2);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(back.get(Calendar.YEAR), back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(back.getTime()), text(home.getWindow().getDecorView(), R.id.return_date_text));

        home.findViewById(R.id.search_bt).performClick();
        SearchResultsActivity results = app.runUntilShown(SearchResultsActivity.class, 30000);
        assertEquals("Ericeira", text(results.getWindow().getDecorView(), R.id.trip_orig));
        assertEquals("Mafra", text(results.getWindow().getDecorView(), R.id.trip_dest));
        assertEquals("10", text(results.getWindow().getDecorView(), R.id.line_number));
        SearchParameters params = results.getIntent().getParcelableExtra(SearchResultsActivity.PARAMS);
        assertEquals(102, params.getDestinationStop().getId());
        assertTrue(params.isOnlyDirect());
        assertEquals(back.get(Calendar.DAY_OF_YEAR), params.getDateReturn().get(Calendar.DAY_OF_YEAR));
        ListView list = results.findViewById(R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
        assertTrue(text(row(list, 0), R.id.lines_content).startsWith("10 "));

        // The return trips are asked for the return date
        List<String> requests = recordRequests();
        results.findViewById(R.id.button_switchOD).performClick();
        app.runUntil(() -> "Mafra".equals(text(results.getWindow().getDecorView(), R.id.trip_orig)), 10000);
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(back.getTime());
        assertTrue(requests.toString(), requests.size() == 1 && requests.get(0).contains("zoneIdStart=1;zoneIdEnd=2;dateTime=" + day + " 00:00;searchLinks=false;stopIdStart=102]"));
    }

    /**
     * Job 10, the nearest stop from the map: with the location permission held the map shows the
     * device's position (NearMapFragment switched it off exactly then); a tap on a stop's info
     * window makes it the origin.
     */
    @Test
    public void nearStopFromMap() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        grantLocation(38.9372, -9.3268);
        home.findViewById(R.id.near_origin_bt).performClick();
        LocationChoice near = app.runUntilShown(LocationChoice.class, 10000);
        near.findViewById(R.id.map_bt).performClick();
        app.runUntilQuiet(500, 10000);
        GoogleMap map = map(app, (SupportMapFragment) near.getSupportFragmentManager().findFragmentByTag("map"));
        assertTrue(map.isMyLocationEnabled());
        app.runUntil(() -> markerTitled(map, "Mafra Terminal") != null, 10000);
        Marker terminal = markerTitled(map, "Mafra Terminal");
        assertNotNull("markers: " + map.getMarkers(), terminal);

        map.clickMarker(terminal);
        app.runUntilQuiet(300, 5000);
        map.clickInfoWindow(terminal);
        app.runUntilShown(HomeTabsActivity.class, 10000);
        assertEquals("Mafra Terminal", ((TextView) home.findViewById(R.id.origin_et)).getText().toString());
        assertEquals(101, home.getOriginStop().getId());
    }

    /**
     * Job 10, the nearest stops when the user has left the app and comes back elsewhere: the list,
     * then the map, show the stops near the new position (each lost its handle at the stop, so the
     * new stops never reached it).
     */
    @Test
    public void nearStopsAfterReturningElsewhere() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        grantLocation(38.9372, -9.3268);
        home.findViewById(R.id.near_origin_bt).performClick();
        LocationChoice near = app.runUntilShown(LocationChoice.class, 10000);
        app.runUntilQuiet(300, 5000);
        assertEquals("Mafra Palácio", text(row(near.findViewById(R.id.list), 0), R.id.stop_name));
        grantLocation(39.2410, -9.3120);
        app.leaveAndReturn();
        app.runUntilQuiet(300, 5000);
        assertEquals("Lourinhã Centro", text(row(near.findViewById(R.id.list), 0), R.id.stop_name));

        // The map near Lourinhã; back near Mafra, Malveira Centro is among the ten nearest again
        near.findViewById(R.id.map_bt).performClick();
        app.runUntilQuiet(500, 10000);
        GoogleMap map = map(app, (SupportMapFragment) near.getSupportFragmentManager().findFragmentByTag("map"));
        app.runUntil(() -> markerTitled(map, "Lourinhã Centro") != null, 10000);
        assertNotNull("markers: " + map.getMarkers(), markerTitled(map, "Lourinhã Centro"));
        assertNull(markerTitled(map, "Malveira Centro"));
        grantLocation(38.9372, -9.3268);
        app.leaveAndReturn();
        app.runUntil(() -> markerTitled(map, "Malveira Centro") != null, 5000);
        assertNotNull("markers: " + map.getMarkers(), markerTitled(map, "Malveira Centro"));
    }

    /**
     * The filter when the user has left the app and come back (FilterODActivity added the
     * districts again on every resume, after which no district resolved), and when the district is
     * typed anew (the county and parish chosen under the old one were kept and still applied).
     */
    @Test
    public void filterAfterResumeAndNewDistrict() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        home.findViewById(R.id.destination_filter_button).performClick();
        FilterODActivity filter = app.runUntilShown(FilterODActivity.class, 10000);
        app.runUntilQuiet(300, 5000);
        app.leaveAndReturn();
        app.runUntilQuiet(300, 5000);
        focusWindow(filter);
        AutoCompleteTextView district = filter.findViewById(R.id.distrito_ac_text_view);
        AutoCompleteTextView county = filter.findViewById(R.id.concelho_ac_text_view);
        AutoCompleteTextView parish = filter.findViewById(R.id.freguesia_ac_text_view);
        assertEquals(Arrays.asList("Lisboa"), suggestions(app, district, "lis"));
        pick(app, district, "lis", "Lisboa");
        assertTrue(county.isEnabled());
        pick(app, county, "maf", "Mafra");
        pick(app, parish, "eri", "Ericeira");

        pick(app, district, "lis", "Lisboa");
        assertEquals("", county.getText().toString());
        assertEquals("", parish.getText().toString());
        filter.findViewById(R.id.confirm_filter_button).performClick();
        app.runUntilShown(HomeTabsActivity.class, 10000);
        // By district only: every zone of Lisboa
        assertEquals(9, suggestions(app, home.findViewById(R.id.destination_et), "r").size());
    }

    /**
     * Job 11: the trips with their times, duration, lines and notes, a row expanded, the return
     * direction (asked of the server direct only, as the search was: SearchParameters lost the
     * flag) and back, and the favourite star on and off, and on again within the second (the
     * first message's one-second timer closed whichever dialog was newest).
     */
    @Test
    public void tripResults() {
        List<String> requests = recordRequests();
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        ((TextView) home.findViewById(R.id.origin_et)).setText("Ericeira");
        ((TextView) home.findViewById(R.id.destination_et)).setText("Mafra");
        app.runUntilQuiet(300, 3000);
        home.findViewById(R.id.search_bt).performClick();
        SearchResultsActivity results = app.runUntilShown(SearchResultsActivity.class, 30000);
        app.runUntilQuiet(300, 5000);
        View screen = results.getWindow().getDecorView();
        ListView list = results.findViewById(R.id.list);

        // Line 10 leaves Ericeira Praia at :24 and :54 and reaches Mafra Palácio 13 minutes later
        View trip = row(list, 0);
        String departure = text(trip, R.id.departure);
        assertTrue(departure, departure.endsWith(":24") || departure.endsWith(":54"));
        assertEquals("13m", text(trip, R.id.duration));
        assertEquals("10 Mafrense", text(trip, R.id.lines_content));
        assertTrue(text(trip, R.id.obs_content).contains("Ericeira Praia: Paragem provisória durante o verão"));
        assertEquals(View.VISIBLE, trip.findViewById(R.id.operator_name_logo).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.expandable).getVisibility());
        trip.findViewById(R.id.expandable_toggle_button).performClick();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.expandable).getVisibility());

        // The favourite star on
        Toolbar toolbar = results.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        assertEquals(results.getString(R.string.favorite_added), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.loading_message));
        assertTrue(Data.getInstance().isFavorite(2, 1, ""));

        // The return direction, direct only as the search was
        requests.clear();
        results.findViewById(R.id.button_switchOD).performClick();
        app.runUntil(() -> "Mafra".equals(text(screen, R.id.trip_orig)), 10000);
        assertEquals("Ericeira", text(screen, R.id.trip_dest));
        assertTrue(requests.toString(), requests.size() == 1 && requests.get(0).contains("zoneIdStart=1;zoneIdEnd=2") && requests.get(0).contains("searchLinks=false"));
        assertEquals("10 Mafrense", text(row(list, 0), R.id.lines_content));
        assertEquals("12m", text(row(list, 0), R.id.duration));
        assertFalse(Data.getInstance().isFavorite(1, 2, ""));

        // Back to the outbound trips without asking again; the star off
        results.findViewById(R.id.button_switchOD).performClick();
        app.runUntilQuiet(300, 3000);
        assertEquals("Ericeira", text(screen, R.id.trip_orig));
        assertEquals(1, requests.size());
        List<Runnable> timers = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(timers::add);
        try {
            toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
            assertEquals(results.getString(R.string.favorite_removed), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.loading_message));
            assertFalse(Data.getInstance().isFavorite(2, 1, ""));

            // On again within the second: the first message's timer leaves the second one on screen
            timers.get(0).run();
            toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
            android.app.Dialog added = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(added.isShowing());
            timers.get(1).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(added.isShowing());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /**
     * Job 11, slip: the notes of a trip show in a row that the list recycles from a trip without
     * notes (they stayed hidden). From Malveira to Ericeira the trips have no notes by day; the way
     * back leaves Ericeira Praia, whose note every trip carries.
     */
    @Test
    public void notesShowInARecycledRow() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        ((TextView) home.findViewById(R.id.origin_et)).setText("Malveira");
        ((TextView) home.findViewById(R.id.destination_et)).setText("Ericeira");
        app.runUntilQuiet(300, 3000);
        home.findViewById(R.id.search_bt).performClick();
        SearchResultsActivity results = app.runUntilShown(SearchResultsActivity.class, 30000);
        app.runUntilQuiet(300, 5000);
        ListView list = results.findViewById(R.id.list);
        View shownRow = row(list, 0);

        results.findViewById(R.id.button_switchOD).performClick();
        app.runUntil(() -> "Ericeira".equals(text(results.getWindow().getDecorView(), R.id.trip_orig)), 10000);
        View trip = list.getAdapter().getView(0, shownRow, list);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.obs_lbl).getVisibility());
        assertEquals(View.VISIBLE, trip.findViewById(R.id.obs_content).getVisibility());
        assertTrue(text(trip, R.id.obs_content).contains("Ericeira Praia: Paragem provisória durante o verão"));
    }

    /**
     * Job 12: the prices of a trip with a change, per line (a separator row between the lines, the
     * alternative text where a fare has one). Per origin/destination combination: RegionsJobsTest.
     */
    @Test
    public void tripPrices() {
        AppRunner app = new AppRunner();
        SearchResultsActivity results = searchWithChange(app);
        ListView list = results.findViewById(R.id.list);

        row(list, 0).findViewById(R.id.price_bt).performClick();
        PricesActivity prices = app.runUntilShown(PricesActivity.class, 30000);
        ListView priceList = prices.findViewById(R.id.list);
        assertEquals(11, priceList.getAdapter().getCount());
        View fare = row(priceList, 0);
        assertEquals("Bilhete de bordo", text(fare, R.id.type));
        assertEquals(String.format("%.2f", 2.30f) + "€", text(fare, R.id.amount));
        assertEquals("Metade do passe mensal", text(row(priceList, 4), R.id.amount));
        View separator = row(priceList, 5);
        assertEquals(View.VISIBLE, separator.findViewById(R.id.transb).getVisibility());
        assertEquals(View.GONE, separator.findViewById(R.id.type).getVisibility());
        assertEquals(String.format("%.2f", 2.90f) + "€", text(row(priceList, 6), R.id.amount));
        prices.findViewById(R.id.close_bt).performClick();
        app.runUntilShown(SearchResultsActivity.class, 5000);
    }

    /**
     * Job 13: the itinerary of a trip with a change as a spine (each line's header; the change
     * stop begins the second leg: TripSpine never drew that mark) and on the map, a numbered flag
     * a stop.
     */
    @Test
    public void itinerary() {
        AppRunner app = new AppRunner();
        SearchResultsActivity results = searchWithChange(app);
        row(results.findViewById(R.id.list), 0).findViewById(R.id.route).performClick();
        TrackingActivity tracking = app.runUntilShown(TrackingActivity.class, 10000);
        app.runUntilQuiet(300, 3000);

        TableLayout table = tracking.findViewById(R.id.table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View v = table.getChildAt(i);
            rows.add(v.findViewById(R.id.line_name) != null ? text(v, R.id.line_name).trim() : text(v, R.id.order) + " " + text(v, R.id.stop_title));
        }
        assertEquals(Arrays.asList("10 - Ericeira - Malveira via Mafra", "1 Ericeira Praia", "2 Ericeira Centro", "3 Mafra Palácio",
                "20 - Mafra - Torres Vedras via Gradil", "4 Mafra Terminal", "5 Gradil", "6 Torres Vedras Terminal"), rows);
        assertEquals(R.drawable.before_stick_begin, stick(table.getChildAt(1)));
        assertEquals(R.drawable.before_stick_end, stick(table.getChildAt(3)));
        assertEquals(R.drawable.before_stick_begin, stick(table.getChildAt(5)));
        assertEquals(R.drawable.before_stick_middle, stick(table.getChildAt(6)));
        assertEquals(R.drawable.before_stick_end, stick(table.getChildAt(7)));

        // A tap on the map tab
        ((TabHost) tracking.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        app.runUntilQuiet(500, 5000);
        GoogleMap map = map(app, (SupportMapFragment) tracking.getSupportFragmentManager().findFragmentByTag("map"));
        app.runUntil(() -> map.getMarkers().size() == 6, 5000);
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        assertEquals(Arrays.asList("Ericeira Praia", "Ericeira Centro", "Mafra Palácio", "Mafra Terminal", "Gradil", "Torres Vedras Terminal"), titles);
    }

    /** From the launcher to the results of a search from Ericeira to Torres Vedras, changes allowed. */
    private static SearchResultsActivity searchWithChange(AppRunner app) {
        HomeTabsActivity home = app.toHome();
        ((TextView) home.findViewById(R.id.origin_et)).setText("Ericeira");
        ((TextView) home.findViewById(R.id.destination_et)).setText("Torres Vedras");
        home.findViewById(R.id.direct_cb).performClick();
        app.runUntilQuiet(300, 3000);
        home.findViewById(R.id.search_bt).performClick();
        SearchResultsActivity results = app.runUntilShown(SearchResultsActivity.class, 30000);
        app.runUntilQuiet(300, 5000);
        return results;
    }

    private static int stick(View spineRow) {
        return shadowOf(((ImageView) spineRow.findViewById(R.id.stick)).getBackground()).getCreatedFromResId();
    }

    // ---- what a user does, as the views take it

    /** Lets the window take focus, as it does on a device once it shows. */
    private static void focusWindow(Activity activity) {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
    }

    /** Types into the field and taps the suggestion of that text in the drop-down. */
    private static void pick(AppRunner app, AutoCompleteTextView field, String typed, String suggestion) {
        List<String> shown = suggestions(app, field, typed);
        int position = shown.indexOf(suggestion);
        assertTrue(suggestion + " not among " + shown, position >= 0);
        field.showDropDown();
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        app.runUntilQuiet(300, 5000);
    }

    /** Types into the field and returns the suggestions it then offers. */
    private static List<String> suggestions(AppRunner app, AutoCompleteTextView field, String typed) {
        field.requestFocus();
        field.setText(typed);
        app.runUntilQuiet(300, 5000);
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) shown.add(String.valueOf(adapter.getItem(i)));
        return shown;
    }

    /** The row of a list at a position, as the list shows it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(AppRunner app, SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        app.runUntil(() -> map[0] != null, 5000);
        return map[0];
    }

    private static Marker markerTitled(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** The GetTrips2 requests that the app sends from now on, as the server reads them. */
    static List<String> recordRequests() {
        List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
        Logger logger = Logger.getLogger("okhttp3.OkHttpClient");
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = record.getMessage();
                if (message != null && message.startsWith("--> GET ") && message.contains("GetTrips2")) {
                    requests.add(URLDecoder.decode(message.substring(8), StandardCharsets.UTF_8));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return requests;
    }

    static void grantLocation(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}

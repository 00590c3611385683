package pt.beware.buscore;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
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
import pt.beware.buscore.misc.Config;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 to 13: the search tab, the trip results, their prices and the itinerary, run from the
 * launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @After
    public void mainFlavor() {
        ReflectionHelpers.setStaticField(Config.class, "profile", null);
    }

    /**
     * Job 10: an empty origin is refused; the origin typed and picked from the suggestions, a line,
     * the destination narrowed by the parish filter and then picked among the stops nearest the
     * device, direct only and a return date; the search opens the results of that search.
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

        home.findViewById(R.id.direct_cb).performClick();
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
        assertEquals(back.get(Calendar.DAY_OF_YEAR), params.getDateReturn().get(Calendar.DAY_OF_YEAR));
        ListView list = results.findViewById(R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
        assertTrue(text(row(list, 0), R.id.lines_content).startsWith("10 "));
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
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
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

    private static void grantLocation(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}

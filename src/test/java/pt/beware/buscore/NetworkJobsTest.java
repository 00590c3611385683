package pt.beware.buscore;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.disposables.Disposable;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.SearchParameters;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.fragments.NetworkMapFragment;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 to 16 against the stand-in server: the network tab (stops filtered by name and by line
 * code, the stop map, the line list), the line screen (both directions as spine and map, the
 * favourite line, next departures and a trip search to the terminus) and next departures (refreshed
 * every 20 s, ETAs and live buses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class NetworkJobsTest extends WithStandInServer {

    private static final List<String> ALL_STOPS = Arrays.asList("Ericeira Centro", "Ericeira Praia", "Gradil", "Lourinhã Centro",
            "Mafra Palácio", "Mafra Terminal", "Malveira Centro", "Santa Cruz", "Santo Isidoro", "Torres Vedras Hospital",
            "Torres Vedras Terminal");

    /** Job 14; the line filter is HRArrayAdapter's, which skipped the first line of every search. */
    @Test
    public void networkTabFiltersStopsAndLinesFromTheToolbarSearch() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        openNetworkTab(app, home);
        ListView stops = home.findViewById(R.id.list);
        assertEquals(ALL_STOPS, rows(stops));

        search(app, home, "mafra");
        assertEquals(Arrays.asList("Mafra Palácio", "Mafra Terminal"), rows(stops));
        search(app, home, "12A");
        assertEquals(Arrays.asList("Lourinhã Centro", "Mafra Terminal", "Santa Cruz", "Santo Isidoro"), rows(stops));

        // The map shows the stops of the filter, and follows a new one
        home.findViewById(R.id.map_bt).performClick();
        app.runUntilQuiet(300, 10000);
        GoogleMap map = map(app, NetworkMapFragment.instance.get());
        assertEquals(new HashSet<>(Arrays.asList("Lourinhã Centro", "Mafra Terminal", "Santa Cruz", "Santo Isidoro")), titles(map));
        search(app, home, "ericeira");
        assertEquals(new HashSet<>(Arrays.asList("Ericeira Centro", "Ericeira Praia")), titles(map));
        // A search that finds the same stops keeps their markers (the map was cleared under the
        // clusterer, which believed them shown)
        search(app, home, "eric");
        app.runUntil(() -> titles(map).size() == 2, 5000);
        assertEquals(new HashSet<>(Arrays.asList("Ericeira Centro", "Ericeira Praia")), titles(map));

        // A stop's info window: its name and lines; a tap opens its next departures
        Marker praia = marker(map, "Ericeira Praia");
        map.clickMarker(praia);
        app.step();
        assertEquals("Ericeira Praia | 10", texts(map.getInfoWindowView()));
        map.clickInfoWindow(praia);
        NextStopsActivity next = app.runUntilShown(NextStopsActivity.class, 10000);
        assertEquals("Ericeira Praia", ((TextView) next.findViewById(R.id.toolbar_title)).getText().toString());
        app.pressBack();
        app.runUntilShown(HomeTabsActivity.class, 5000);

        // The line list: the lines whose code or name holds the text
        home.findViewById(R.id.lines_bt).performClick();
        app.runUntilQuiet(300, 10000);
        ListView lines = home.findViewById(R.id.list);
        assertEquals(Arrays.asList("10", "Ericeira - Malveira Via Mafra"), rows(lines));
        search(app, home, "10");
        assertEquals(Arrays.asList("10", "Ericeira - Malveira Via Mafra"), rows(lines));
        assertEquals(View.VISIBLE, lines.getVisibility());
        search(app, home, "");
        assertEquals(Arrays.asList("10", "Ericeira - Malveira Via Mafra", "12a", "Mafra - Lourinhã Via Santa Cruz",
                "20", "Mafra - Torres Vedras Via Gradil"), rows(lines));
    }

    /**
     * Job 15, from the line list and from a favourite. Every line with a return used to open as a
     * one-way trip in its return direction; LineMap crashed on a direction switch before its map
     * was ready, and took the return terminus for a stop with departures.
     */
    @Test
    public void lineScreenBothDirectionsFavouriteAndSearchToTheTerminus() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        openNetworkTab(app, home);
        home.findViewById(R.id.lines_bt).performClick();
        app.runUntilQuiet(300, 10000);
        rowView(home.findViewById(R.id.list), 1).performClick();
        LineActivity line = app.runUntilShown(LineActivity.class, 10000);
        app.runUntilQuiet(300, 10000);

        assertEquals("10", ((TextView) line.findViewById(R.id.toolbar_title)).getText().toString().trim());
        assertEquals(View.VISIBLE, line.findViewById(R.id.tabs_ida_volta).getVisibility());
        List<String> going = Arrays.asList("Ericeira Praia", "Ericeira Centro", "Mafra Palácio", "Mafra Terminal", "Malveira Centro");
        List<String> back = new ArrayList<>(going);
        java.util.Collections.reverse(back);
        ViewGroup spine = line.findViewById(R.id.table);
        assertEquals(going, spineStops(spine));
        assertEquals("1 | Ericeira Praia | Ericeira", texts(spine.getChildAt(0)));
        line.findViewById(R.id.tab_return).performClick();
        assertEquals(back, spineStops(spine));
        spine.getChildAt(4).performClick();
        app.step();
        assertEquals(line.getString(R.string.line_spine_last_stop), ShadowToast.getTextOfLatestToast());
        assertSame(line, app.current());

        // The map tab; the user switches direction before the map is ready
        ((TabHost) line.findViewById(android.R.id.tabhost)).setCurrentTabByTag("map");
        View goingTab = ((ViewGroup) line.findViewById(R.id.map_container).getParent()).findViewById(R.id.tab_going);
        goingTab.performClick();
        app.runUntilQuiet(300, 10000);
        GoogleMap map = map(app, find(line.findViewById(R.id.map_container), MapView.class));
        assertEquals(going, markerTitles(map));
        ((ViewGroup) goingTab.getParent()).findViewById(R.id.tab_return).performClick();
        app.runUntilQuiet(300, 5000);
        assertEquals(back, markerTitles(map));
        ShadowToast.reset();
        map.clickInfoWindow(marker(map, "Ericeira Praia"));
        app.step();
        assertEquals(line.getString(R.string.line_spine_last_stop), ShadowToast.getTextOfLatestToast());
        assertSame(line, app.current());

        // A stop opens its next departures of this line, in this direction
        map.clickInfoWindow(marker(map, "Mafra Terminal"));
        NextStopsActivity next = app.runUntilShown(NextStopsActivity.class, 10000);
        app.runUntilQuiet(500, 10000);
        assertEquals("Mafra Terminal", ((TextView) next.findViewById(R.id.toolbar_title)).getText().toString());
        Set<String> titles = new HashSet<>();
        for (View row : rowViews(next.findViewById(R.id.list))) titles.add(((TextView) row.findViewById(R.id.line_name)).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("10 - Ericeira, Via Mafra")), titles);
        app.pressBack();
        app.runUntilShown(LineActivity.class, 5000);

        // The favourite line, on, off and on again
        View star = find(line.findViewById(R.id.toolbar), ActionMenuItemView.class);
        star.performClick();
        assertTrue(Data.getInstance().isFavorite("10"));
        star.performClick();
        assertFalse(Data.getInstance().isFavorite("10"));
        star.performClick();
        assertTrue(Data.getInstance().isFavorite("10"));

        // From the welcome screen's favourites, a stop searches the trips to the line's terminus
        app.pressBack();
        app.runUntilShown(HomeTabsActivity.class, 5000);
        app.pressBack();
        app.pressBack();
        WelcomeActivity welcome = app.runUntilShown(WelcomeActivity.class, 5000);
        welcome.findViewById(R.id.layout_favourites).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        line = app.runUntilShown(LineActivity.class, 10000);
        app.runUntilQuiet(300, 10000);
        assertTrue(line.isFromSearch());
        spine = line.findViewById(R.id.table);
        assertEquals(going, spineStops(spine));
        spine.getChildAt(1).performClick();
        SearchResultsActivity results = app.runUntilShown(SearchResultsActivity.class, 20000);
        SearchParameters params = results.getIntent().getParcelableExtra("params");
        assertEquals("Ericeira", params.getOriginOperatorZone().getName());
        assertEquals("Malveira", params.getDestinationOperatorZone().getName());
        assertEquals("10", results.getIntent().getStringExtra("line_code"));
    }

    /**
     * Job 16 from the network tab's stop list; then the screen as the welcome screen's near-me
     * opens it (several stops), for a line the app's data does not hold: a row shows its
     * destination's zone. The regions flavor's stop map: RegionsJobsTest.
     */
    @Test
    public void nextDeparturesRefreshEvery20SecondsWithLiveBuses() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        openNetworkTab(app, home);
        search(app, home, "mafra");
        rowView(home.findViewById(R.id.list), 1).performClick();
        NextStopsActivity next = app.runUntilShown(NextStopsActivity.class, 10000);
        app.runUntilQuiet(500, 10000);
        ListView list = next.findViewById(R.id.list);

        assertEquals("Mafra Terminal", ((TextView) next.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.VISIBLE, next.findViewById(R.id.eta_label).getVisibility());
        List<View> rows = rowViews(list);
        Set<String> titles = new HashSet<>();
        int chips = 0, etas = 0;
        for (View row : rows) {
            titles.add(((TextView) row.findViewById(R.id.line_name)).getText().toString());
            ViewGroup times = row.findViewById(R.id.schedules);
            chips += times.getChildCount();
            for (int i = 0; i < times.getChildCount(); i++)
                if (chipText(times.getChildAt(i)).endsWith("*")) etas++;
        }
        assertEquals(new HashSet<>(Arrays.asList("10 - Malveira, Via Mafra", "10 - Ericeira, Via Mafra",
                "20 - Torres Vedras, Via Gradil", "12a - Lourinhã, Via Santa Cruz")), titles);
        assertEquals(12, chips);
        assertEquals(4, etas);

        // The stop and one bus for each estimate; a departure without one has no vehicle position
        GoogleMap map = map(app, (SupportMapFragment) next.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals("Mafra Terminal", map.getMarkers().get(0).getTitle());
        assertEquals(etas, buses(map).size());

        // Refreshed every 20 s; a failed refresh keeps the departures shown
        Disposable first = next.disposable;
        idleFor(app, 19);
        assertSame(first, next.disposable);
        idleFor(app, 1);
        assertNotSame(first, next.disposable);
        StandInServer.stop();
        try {
            Disposable failing = next.disposable;
            idleFor(app, 20);
            assertNotSame(failing, next.disposable);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(View.GONE, next.findViewById(R.id.no_next_trips).getVisibility());
            assertEquals(4, rowViews(list).size());
        } finally {
            try {
                StandInServer.start();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        // A tapped bus highlights its row and shows its vehicle
        Marker bus20 = null;
        for (Marker m : buses(map)) if (m.getTitle().startsWith("V20-")) bus20 = m;
        map.clickMarker(bus20);
        app.step();
        assertEquals(Arrays.asList("20 - Torres Vedras, Via Gradil"), highlighted(next, list));
        assertEquals(bus20.getTitle(), texts(map.getInfoWindowView()));

        // A departure without an estimate does nothing; an estimate selects its bus
        View row12a = row(list, "12a - Lourinhã, Via Santa Cruz");
        ((ViewGroup) row12a.findViewById(R.id.schedules)).getChildAt(2).performClick();
        app.step();
        assertEquals(Arrays.asList("20 - Torres Vedras, Via Gradil"), highlighted(next, list));
        ((ViewGroup) row12a.findViewById(R.id.schedules)).getChildAt(0).performClick();
        app.step();
        assertEquals(Arrays.asList("12a - Lourinhã, Via Santa Cruz"), highlighted(next, list));
        List<Marker> markers = map.getMarkers();
        assertTrue(markers.get(markers.size() - 1).getTitle().startsWith("V12A-"));
        app.pressBack();
        app.runUntilShown(HomeTabsActivity.class, 5000);
        // Back in the network tab, its stop list shows the stops again (it lost its adapter at the stop)
        assertEquals(Arrays.asList("Mafra Palácio", "Mafra Terminal"), rows(home.findViewById(R.id.list)));

        // Near me's several stops; line 12A unknown to the app's data
        SharedObjects.getInstance().getAllLinesMap().remove(Data.getInstance().getLineByCode("12A").getId());
        ArrayList<Stop> near = new ArrayList<>(Arrays.asList(SharedObjects.getInstance().getAllStopsMap().get(601),
                SharedObjects.getInstance().getAllStopsMap().get(201)));
        app.start(new Intent(home, NextStopsActivity.class).putParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST, near));
        next = app.runUntilShown(NextStopsActivity.class, 5000);
        app.runUntilQuiet(500, 10000);
        titles.clear();
        for (View row : rowViews(next.findViewById(R.id.list))) titles.add(((TextView) row.findViewById(R.id.line_name)).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Lourinhã", "Mafra")), titles);
    }

    /**
     * The network tab's map and stop list after the price screens' stop picker (PriceOperatorStopList,
     * the same two fragments) was open: they go on following the toolbar search. The fragments
     * shared one source, so the network tab's took the picker's: the map's load and the list
     * failed on the wrong activity.
     */
    @Test
    public void networkTabAfterThePriceStopPicker() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        openNetworkTab(app, home);
        home.findViewById(R.id.map_bt).performClick();
        app.runUntilQuiet(300, 10000);
        GoogleMap map = map(app, NetworkMapFragment.instance.get());
        ArrayList<Stop> picked = new ArrayList<>(Arrays.asList(SharedObjects.getInstance().getAllStopsMap().get(101),
                SharedObjects.getInstance().getAllStopsMap().get(102)));
        Intent picker = new Intent(home, PriceOperatorStopList.class).putParcelableArrayListExtra("nextStops", picked).putExtra("origin", true);

        app.start(picker).findViewById(R.id.map_bt).performClick();
        app.runUntilQuiet(300, 10000);
        app.pressBack();
        app.runUntilShown(HomeTabsActivity.class, 5000);
        // Home's return fetches the notifications and builds its toolbar menu again: the search waits
        app.runUntilQuiet(300, 5000);
        search(app, home, "gradil");
        app.runUntil(() -> titles(map).size() == 1, 5000);
        assertEquals(new HashSet<>(Arrays.asList("Gradil")), titles(map));

        home.findViewById(R.id.list_bt).performClick();
        app.runUntilQuiet(300, 5000);
        app.start(picker);
        app.runUntilQuiet(300, 10000);
        app.pressBack();
        app.runUntilShown(HomeTabsActivity.class, 5000);
        app.runUntilQuiet(300, 5000);
        search(app, home, "santa");
        assertEquals(Arrays.asList("Santa Cruz"), rows(home.findViewById(R.id.list)));
    }

    // ---- the user's actions

    /** A tap on the network tab. */
    static void openNetworkTab(AppRunner app, HomeTabsActivity home) {
        ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        app.runUntilQuiet(300, 10000);
    }

    /** Types the text into the toolbar's search field and presses the keyboard's search key. */
    static void search(AppRunner app, HomeTabsActivity home, String text) {
        MenuItem item = ((Toolbar) home.findViewById(R.id.home_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        app.step();
        EditText field = item.getActionView().findViewById(R.id.search_et);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.runUntilQuiet(300, 10000);
    }

    /** Runs the app's clock on by the seconds given, then until it is quiet. */
    static void idleFor(AppRunner app, int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        app.runUntilQuiet(300, 10000);
    }

    // ---- what the user sees

    static GoogleMap map(AppRunner app, SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        app.runUntil(() -> map[0] != null, 5000);
        return map[0];
    }

    private static GoogleMap map(AppRunner app, MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        app.runUntil(() -> map[0] != null, 5000);
        return map[0];
    }

    private static Set<String> titles(GoogleMap map) {
        return new HashSet<>(markerTitles(map));
    }

    private static List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title + " in " + map.getMarkers());
    }

    /** The bus markers: titled with their vehicle code. */
    static List<Marker> buses(GoogleMap map) {
        List<Marker> buses = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m.getTitle() != null && m.getTitle().startsWith("V")) buses.add(m);
        return buses;
    }

    /** The rows a list shows, laid out as on screen. */
    private static List<View> rowViews(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        assertEquals("every row on screen", list.getAdapter().getCount(), rows.size());
        return rows;
    }

    static View rowView(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static View row(ListView list, String title) {
        for (View row : rowViews(list))
            if (title.equals(((TextView) row.findViewById(R.id.line_name)).getText().toString())) return row;
        throw new AssertionError("no row " + title);
    }

    private static List<String> highlighted(NextStopsActivity next, ListView list) {
        int selected = next.getResources().getColor(R.color.item_eta_selected);
        List<String> titles = new ArrayList<>();
        for (View row : rowViews(list))
            if (((ColorDrawable) row.getBackground()).getColor() == selected)
                titles.add(((TextView) row.findViewById(R.id.line_name)).getText().toString());
        return titles;
    }

    private static String chipText(View chip) {
        return ((TextView) chip.findViewById(R.id.stop_hour1)).getText().toString();
    }

    private static List<String> spineStops(ViewGroup spine) {
        List<String> stops = new ArrayList<>();
        for (int i = 0; i < spine.getChildCount(); i++)
            stops.add(((TextView) spine.getChildAt(i).findViewById(R.id.stop_title)).getText().toString());
        return stops;
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The texts of the visible views, in order, joined by " | ". */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) b.append(b.length() > 0 ? " | " : "").append(t);
            }
        return b.toString();
    }
}

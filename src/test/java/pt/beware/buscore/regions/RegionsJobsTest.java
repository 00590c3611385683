package pt.beware.buscore.regions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.buscore.AppRunner;
import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.NextStopsActivity;
import pt.beware.buscore.PricesMultipleODActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.SearchResultsActivity;
import pt.beware.buscore.WithStandInServer;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.data.VersionsManager;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.MyINFOContact;
import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.fragments.NetworkMapFragment;
import pt.beware.buscore.fragments.StopMapFragment;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 20 and 21, and the flavor's own prices (12) and stop map (16), under the regions flavor
 * (src/regions/res: operator 65, run by RegionsRunner),
 * against the stand-in's two regions: 1 Região Oeste (zones Bombarral, Caldas da Rainha, Peniche,
 * Óbidos) and 2 Região de Leiria (Batalha, Leiria, Marinha Grande).
 */
@RunWith(RegionsRunner.class)
public class RegionsJobsTest extends WithStandInServer {

    private static final List<String> OESTE = Arrays.asList("Bombarral", "Caldas da Rainha", "Peniche", "Óbidos");
    private static final List<String> LEIRIA = Arrays.asList("Batalha", "Leiria", "Marinha Grande");

    /** Job 20: the region list, a region's information, its network downloaded, then home. */
    @Test
    public void firstStartChoosesARegionAndDownloadsIt() {
        AppRunner app = new AppRunner();
        app.launch();
        ListView list = regionList(app);
        assertEquals(2, list.getAdapter().getCount());

        list.getChildAt(0).performClick();
        app.step();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Região Oeste", text(info, R.id.title));
        assertEquals("Buses of Caldas da Rainha, Óbidos, Peniche and Bombarral.", text(info, R.id.content));
        info.findViewById(R.id.confirm_bt).performClick();

        HomeTabsActivity home = app.runUntilShown(HomeTabsActivity.class, 60000);
        assertEquals(OESTE, zones(home));
        // The download went into the region's own database
        assertEquals("db_cic_1", Data.getInstance().getName());
        assertEquals(Arrays.asList("Região Oeste*", "Região de Leiria[download]"), openDrawer(app, home));
    }

    /**
     * Job 21: from the drawer to a new region (downloaded after the prompt) and back to the first
     * (loaded from its database); a favourite trip saved in the first region is still one there.
     */
    @Test
    public void drawerSwitchesRegionsAndKeepsEachRegionsFavourites() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = firstStart(app, 0);
        SearchResultsActivity results = search(app, home, "Caldas da Rainha", "Peniche");
        assertFalse(favourite(results));
        clickFavourite(app, results);
        app.pressBack();

        openDrawer(app, home);
        drawerRow(home, 1).performClick();
        app.step();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Região de Leiria", text(info, R.id.title));
        info.findViewById(R.id.confirm_bt).performClick();
        app.step();
        assertEquals(home.getString(R.string.schedules_update_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.runUntil(() -> zones(home).equals(LEIRIA), 60000));
        assertEquals(Arrays.asList("Região Oeste", "Região de Leiria*"), openDrawer(app, home));
        app.runUntilQuiet(1000, 10000);
        assertEquals(Arrays.asList("Rodoviária do Lis"), contacts());

        // Back to Oeste: it is loaded from its database, with no prompt
        drawerRow(home, 0).performClick();
        app.step();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_bt).performClick();
        assertTrue(app.runUntil(() -> zones(home).equals(OESTE), 30000));
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("db_cic_1", Data.getInstance().getName());
        assertEquals(1, SPManger.getCurrentCIC().getId());

        results = search(app, home, "Caldas da Rainha", "Peniche");
        assertTrue(favourite(results));
    }

    /**
     * The error path of job 20: the chosen region's download fails, the list comes back, and the
     * region chosen next is downloaded into its own database (not the first one's).
     */
    @Test
    public void firstStartOffersTheListAgainWhenTheDownloadFails() throws Exception {
        AppRunner app = new AppRunner();
        app.launch();
        ListView list = regionList(app);
        StandInServer.stop();
        try {
            list.getChildAt(0).performClick();
            app.step();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_bt).performClick();
            assertTrue(app.runUntil(() -> regionListShowing() && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)) != list, 30000));
        } finally {
            StandInServer.start();
        }
        regionList(app).getChildAt(1).performClick();
        app.step();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_bt).performClick();
        HomeTabsActivity home = app.runUntilShown(HomeTabsActivity.class, 60000);
        assertEquals(LEIRIA, zones(home));
        assertEquals("db_cic_2", Data.getInstance().getName());
    }

    /**
     * A later start when the server lists a region the app did not know: the stored network is
     * wiped, so the download is asked for again before home.
     */
    @Test
    public void laterStartWithANewRegionAsksForTheDownloadAgain() {
        AppRunner app = new AppRunner();
        firstStart(app, 0);
        // The list as the app knew it before region 2 existed
        List<CIC> known = VersionsManager.getCICs();
        known.removeIf(cic -> cic.getId() == 2);
        VersionsManager.saveCICs(known);

        app.launch();
        assertEquals(app.current().getString(R.string.message_mandatory_download), alertMessage(app));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        HomeTabsActivity home = app.runUntilShown(HomeTabsActivity.class, 60000);
        assertEquals(OESTE, zones(home));
    }

    /**
     * A later start whose update fails (the network, or the region's information after it) goes
     * on to home with the stored data; with none stored (a new region wiped it) it asks again.
     */
    @Test
    public void laterStartGoesOnWhenTheUpdateFails() {
        AppRunner app = new AppRunner();
        firstStart(app, 1);
        List<CIC> known = VersionsManager.getCICs();
        known.removeIf(cic -> cic.getId() == 1);
        VersionsManager.saveCICs(known);
        try {
            StandInServer.refuse("GetNetwork");
            app.launch();
            assertEquals(app.current().getString(R.string.message_mandatory_download), alertMessage(app));
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(app.current().getString(R.string.message_mandatory_download), alertMessage(app));
            StandInServer.refuse(null);
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(LEIRIA, zones(app.runUntilShown(HomeTabsActivity.class, 60000)));
            app.runUntilQuiet(1000, 10000);
            ShadowAlertDialog.reset(); // a survey home may offer

            StandInServer.bumpVersions();
            for (String refused : Arrays.asList("GetNetwork", "GetAppInformation")) {
                StandInServer.refuse(refused);
                app.launch();
                assertEquals(app.current().getString(R.string.message_new_update), alertMessage(app));
                app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
                assertEquals(refused, LEIRIA, zones(app.runUntilShown(HomeTabsActivity.class, 60000)));
                StandInServer.refuse(null);
                app.runUntilQuiet(1000, 10000);
                ShadowAlertDialog.reset(); // a survey home may offer
            }
        } finally {
            StandInServer.refuse(null);
        }
    }

    /**
     * Job 21's new-data prompt: with newer data on the server, a later start offers it for the
     * current region (declined here); the drawer then marks that region for update, and tapping
     * it asks again and downloads the new data.
     */
    @Test
    public void newDataIsOfferedAtStartAndFromTheDrawer() {
        AppRunner app = new AppRunner();
        firstStart(app, 1);
        StandInServer.bumpVersions();

        app.launch();
        assertEquals(app.current().getString(R.string.message_new_update), alertMessage(app));
        app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        HomeTabsActivity home2 = app.runUntilShown(HomeTabsActivity.class, 60000);
        assertEquals(LEIRIA, zones(home2));
        assertTrue("the region's new contacts fetched at home", app.runUntil(() -> {
            CIC leiria = VersionsManager.getCIC(2);
            return leiria != null && leiria.getContactsVersion() == 2;
        }, 30000));
        assertEquals(Arrays.asList("Região Oeste[download]", "Região de Leiria*[update]"), openDrawer(app, home2));

        drawerRow(home2, 1).performClick();
        assertEquals(home2.getString(R.string.new_updates_message), alertMessage(app));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.runUntil(() -> !SPManger.getCurrentCIC().needsUpdate(), 60000));
        assertEquals(Arrays.asList("Região Oeste[download]", "Região de Leiria*"), openDrawer(app, home2));
        assertEquals(LEIRIA, zones(home2));
    }

    /**
     * Job 12 in a region, where the prices of a trip with a change are asked for each
     * origin/destination combination: the two legs and the whole trip; one opened and back.
     */
    @Test
    public void tripWithAChangeIsPricedPerCombination() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = firstStart(app, 0);
        home.findViewById(R.id.direct_cb).performClick();
        SearchResultsActivity results = search(app, home, "Peniche", "Bombarral");
        app.runUntilQuiet(300, 5000);
        row(results.findViewById(R.id.list), 0).findViewById(R.id.price_bt).performClick();
        PricesMultipleODActivity combinations = app.runUntilShown(PricesMultipleODActivity.class, 30000);
        app.runUntilQuiet(300, 3000);
        ListView odList = combinations.findViewById(R.id.fragment_container).findViewById(R.id.list);
        assertEquals(3, odList.getAdapter().getCount());
        assertEquals("Caldas da Rainha Terminal", text(row(odList, 0), R.id.text_destination));
        View whole = row(odList, 2);
        assertEquals("Peniche Terminal", text(whole, R.id.text_origin));
        assertEquals("Bombarral Centro", text(whole, R.id.text_destination));
        whole.performClick();
        app.runUntilQuiet(300, 3000);
        assertEquals(View.VISIBLE, combinations.findViewById(R.id.back_bt).getVisibility());
        ListView wholePrices = combinations.findViewById(R.id.fragment_container).findViewById(R.id.list);
        assertEquals("Bilhete de bordo", text(row(wholePrices, 0), R.id.type));
        combinations.findViewById(R.id.back_bt).performClick();
        app.runUntilQuiet(300, 3000);
        assertEquals(View.GONE, combinations.findViewById(R.id.back_bt).getVisibility());
        assertEquals(3, ((ListView) combinations.findViewById(R.id.fragment_container).findViewById(R.id.list)).getAdapter().getCount());
    }

    /**
     * Job 16 in a region: the network map names each stop's zone, and a stop's next departures
     * show its map (this flavor has no live buses).
     */
    @Test
    public void nextDeparturesShowTheStopsMap() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = firstStart(app, 0);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("network");
        app.runUntilQuiet(300, 10000);
        home.findViewById(R.id.map_bt).performClick();
        app.runUntilQuiet(300, 10000);
        GoogleMap network = map(app, NetworkMapFragment.instance.get());
        // The markers come from the clusterer's background task
        assertTrue(app.runUntil(() -> marker(network, "Peniche Terminal") != null, 10000));
        Marker peniche = marker(network, "Peniche Terminal");
        assertEquals("Peniche", peniche.getSnippet());

        network.clickInfoWindow(peniche);
        NextStopsActivity next = app.runUntilShown(NextStopsActivity.class, 10000);
        app.runUntilQuiet(500, 10000);
        Fragment shown = next.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof StopMapFragment);
        assertEquals("Peniche Terminal", map(app, (SupportMapFragment) shown).getMarkers().get(0).getTitle());
        assertTrue(((ListView) next.findViewById(R.id.list)).getAdapter().getCount() > 0);
    }

    // ---- the screens ----

    private static boolean regionListShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.list) != null && ((ListView) d.findViewById(R.id.list)).getChildCount() > 0;
    }

    /** Waits for an alert and returns its message. */
    private static String alertMessage(AppRunner app) {
        assertTrue("no alert", app.runUntil(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing();
        }, 60000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A first start up to home, choosing the region in the given row. */
    private static HomeTabsActivity firstStart(AppRunner app, int row) {
        app.launch();
        regionList(app).getChildAt(row).performClick();
        app.step();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_bt).performClick();
        HomeTabsActivity home = app.runUntilShown(HomeTabsActivity.class, 60000);
        app.runUntilQuiet(1000, 10000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL); // a survey: later
        return home;
    }

    /** The region list that the splash shows. */
    private static ListView regionList(AppRunner app) {
        assertTrue("no region list", app.runUntil(RegionsJobsTest::regionListShowing, 60000));
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    /** Opens the home drawer from the toolbar's region logo; its rows as "name[*][status]". */
    private static List<String> openDrawer(AppRunner app, HomeTabsActivity home) {
        home.findViewById(R.id.transdev_toolbar_content).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView drawer = home.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            ImageView status = row.findViewById(R.id.status);
            int icon = status.getVisibility() == View.VISIBLE && status.getDrawable() != null ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
            rows.add(((TextView) row.findViewById(R.id.name)).getText()
                    + (row.findViewById(R.id.check).getVisibility() == View.VISIBLE ? "*" : "")
                    + (icon == R.drawable.download ? "[download]" : icon == R.drawable.update ? "[update]" : ""));
        }
        return rows;
    }

    private static View drawerRow(HomeTabsActivity home, int i) {
        return ((ListView) home.findViewById(R.id.left_drawer)).getChildAt(i);
    }

    /** Types origin and destination on the search tab and searches. */
    private static SearchResultsActivity search(AppRunner app, HomeTabsActivity home, String origin, String destination) {
        ((TextView) home.findViewById(R.id.origin_et)).setText(origin);
        ((TextView) home.findViewById(R.id.destination_et)).setText(destination);
        assertTrue(app.runUntil(() -> home.getOriginZone() != null && home.getDestinationZone() != null, 10000));
        home.findViewById(R.id.search_bt).performClick();
        return app.runUntilShown(SearchResultsActivity.class, 30000);
    }

    private static MenuItem favouriteItem(SearchResultsActivity results) {
        return ((Toolbar) results.findViewById(R.id.toolbar)).getMenu().getItem(0);
    }

    /** Whether the results' star is on. */
    private static boolean favourite(SearchResultsActivity results) {
        return shadowOf(favouriteItem(results).getIcon()).getCreatedFromResId() == R.drawable.selector_favorites_on;
    }

    private static void clickFavourite(AppRunner app, SearchResultsActivity results) {
        ArrayList<View> views = new ArrayList<>();
        results.findViewById(R.id.toolbar).findViewsWithText(views, "Favorite", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.get(0).performClick();
        app.step();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> zones(HomeTabsActivity home) {
        List<String> names = new ArrayList<>();
        for (OperatorZone zone : home.getOriginList()) names.add(zone.getName());
        return names;
    }

    private static List<String> contacts() {
        List<String> titles = new ArrayList<>();
        for (MyINFOContact contact : Data.getInstance().getAllContacts()) titles.add(contact.getTitle());
        return titles;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    private static GoogleMap map(AppRunner app, SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        app.runUntil(() -> map[0] != null, 5000);
        return map[0];
    }
}

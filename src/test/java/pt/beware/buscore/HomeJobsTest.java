package pt.beware.buscore;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 7, 8 and 9: the welcome screen's three entries, and what the home toolbar offers
 * (notifications, language, manual data update), run from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends WithStandInServer {

    /** Job 5: near me, a favourite line, a favourite trip, then search opens home on its search tab. */
    @Test
    public void welcomeNearMeFavouritesAndSearch() {
        // The device is at Mafra Terminal and the app may read the position
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.9411);
        here.setLongitude(-9.3321);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        AppRunner app = new AppRunner();
        WelcomeActivity welcome = app.toWelcome();

        // Next departures near me: the nearest stops, nearest first
        welcome.findViewById(R.id.layout_near_me).performClick();
        NextStopsActivity next = app.runUntilShown(NextStopsActivity.class, 10000);
        List<Stop> near = next.getIntent().getParcelableArrayListExtra(NextStopsActivity.ORIGIN_STOP_LIST);
        assertEquals(101, near.get(0).getId());
        assertEquals(2, near.size()); // Mafra Terminal and Mafra Palácio; the next stop is further than 2 km
        assertEquals("Mafra Terminal", ((TextView) next.findViewById(R.id.toolbar_title)).getText().toString());
        next.findViewById(R.id.toolbar_back).performClick();
        app.runUntilShown(WelcomeActivity.class, 5000);

        // Favourites, as LineActivity's and SearchResultsActivity's stars store them
        Data.getInstance().createFavorite("10");
        Data.getInstance().createFavorite(2, 1, "");
        String[] items = favourites(app, welcome);
        assertArrayEquals(new String[]{"Line 10", "Ericeira - Mafra"}, items);

        // A favourite line opens its line screen
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        LineActivity line = app.runUntilShown(LineActivity.class, 10000);
        assertEquals(1, line.getIntent().getIntExtra("line", -1));
        app.pressBack();
        app.runUntilShown(WelcomeActivity.class, 5000);

        // A favourite trip searches the trips and shows them
        favourites(app, welcome);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SearchResultsActivity results = app.runUntilShown(SearchResultsActivity.class, 20000);
        assertEquals("Ericeira", ((TextView) results.findViewById(R.id.trip_orig)).getText().toString());
        assertEquals("Mafra", ((TextView) results.findViewById(R.id.trip_dest)).getText().toString());
        assertTrue(((ListView) results.findViewById(R.id.list)).getAdapter().getCount() > 0);
        app.pressBack();
        app.runUntilShown(WelcomeActivity.class, 5000);

        // Search opens home, on the search tab that onCreate asks for
        welcome.findViewById(R.id.layout_search).performClick();
        HomeTabsActivity home = app.runUntilShown(HomeTabsActivity.class, 30000);
        assertEquals("search", ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    /** Slip: after a favourite's search fails for want of internet, the favourites button takes taps again. */
    @Test
    public void favouritesStayUsableAfterASearchWithoutInternet() {
        AppRunner app = new AppRunner();
        WelcomeActivity welcome = app.toWelcome();
        Data.getInstance().createFavorite(2, 1, "");

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        favourites(app, welcome);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.step();
        assertEquals(welcome.getString(R.string.main_search_no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.findViewById(R.id.layout_favourites).isClickable());
    }

    /** Job 7: notifications fetched and stored, the unseen mark, the popup's list, seen once it closes. */
    @Test
    public void notificationsListedMarkedAndSeen() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = toHomeQuiet(app);
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);

        // Fetched from the server and stored; the toolbar icon marks the unseen ones
        assertTrue(app.runUntil(() -> Data.getInstance().getAllNotifications(-1).size() == 4, 20000));
        app.runUntilQuiet(500, 5000);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_notifications).getIcon().getColorFilter());

        // The popup lists them, the unseen ones in bold
        Dialog popup = openNotifications(app, home);
        ListView list = popup.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(rowTexts(list).contains("Novos horários de verão a partir de 1 de junho."));
        assertTrue(rowsBold(list));

        // Closing it marks them seen and the mark goes
        popup.findViewById(R.id.close_bt).performClick();
        app.step();
        assertFalse(Data.getInstance().hasUnseenNotifications());
        assertNull(toolbar.getMenu().findItem(R.id.action_notifications).getIcon().getColorFilter());

        // Back on home from another screen, the popup shows the list read again: all seen
        home.showWebView(null);
        app.runUntilShown(WebViewActivity.class, 5000);
        app.pressBack();
        app.runUntilShown(HomeTabsActivity.class, 5000);
        app.runUntilQuiet(1000, 10000);
        popup = openNotifications(app, home);
        list = popup.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertFalse(rowsBold(list));
    }

    /** Job 8: the language from the home menu, the search tab's texts and the menu icon following. */
    @Test
    public void languageFromTheHomeMenu() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = toHomeQuiet(app);
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        assertEquals("Search", ((TextView) home.findViewById(R.id.search_bt)).getText().toString());

        chooseLanguage(app, home, R.id.item_pt);
        assertEquals("Pesquisar", ((TextView) home.findViewById(R.id.search_bt)).getText().toString());
        assertEquals("Escreva a origem", ((TextView) home.findViewById(R.id.origin_et)).getHint().toString());
        assertEquals(R.drawable.idioma_pt_on_small, shadowOf(toolbar.getMenu().findItem(R.id.action_language).getIcon()).getCreatedFromResId());

        chooseLanguage(app, home, R.id.item_en);
        assertEquals("Search", ((TextView) home.findViewById(R.id.search_bt)).getText().toString());
    }

    /**
     * Job 9: a later start with newer data on the server, the update declined; then from the home
     * toolbar: with the server down the update fails with a message, once it is up it downloads.
     */
    @Test
    public void manualUpdateFromTheHomeToolbar() throws Exception {
        AppRunner app = new AppRunner();
        app.toWelcome();
        VersionsUpdate before = Data.getInstance().getVersionsUpdate();
        StandInServer.bumpVersions();
        try {
            app.launch();
            assertTrue(app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30000));
            app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
            WelcomeActivity welcome = app.runUntilShown(WelcomeActivity.class, 10000);
            welcome.findViewById(R.id.layout_search).performClick();
            HomeTabsActivity home = app.runUntilShown(HomeTabsActivity.class, 30000);
            laterForSurvey(app);
            assertEquals(before.getStopsVersion(), Data.getInstance().getVersionsUpdate().getStopsVersion());

            // The server is down: the update ends in an error and the data stays as it was
            StandInServer.stop();
            tapUpdate(app, home);
            assertTrue(app.runUntil(() -> shownDialogWithText("Erro a sincronizar"), 20000));
            app.runUntilQuiet(1500, 5000);
            assertEquals(before.getCategoriesVersion(), Data.getInstance().getVersionsUpdate().getCategoriesVersion());
            StandInServer.start();

            // Again with the server up: categories, then the network, are downloaded
            tapUpdate(app, home);
            assertTrue(app.runUntil(() -> shownDialogWithText("Aplicação actualizada"), 30000));
            VersionsUpdate after = Data.getInstance().getVersionsUpdate();
            assertTrue(after.isUpdated());
            assertEquals(before.getCategoriesVersion() + 1, after.getCategoriesVersion());
            assertEquals(before.getStopsVersion() + 1, after.getStopsVersion());
            assertEquals(before.getSchedulesVersion() + 1, after.getSchedulesVersion());
        } finally {
            StandInServer.start();
        }
    }

    // ---- the user's steps ----

    /** From the welcome screen's search to home; the survey offered there is put off for later. */
    private static HomeTabsActivity toHomeQuiet(AppRunner app) {
        HomeTabsActivity home = app.toHome();
        laterForSurvey(app);
        app.runUntilQuiet(1000, 20000);
        return home;
    }

    private static void laterForSurvey(AppRunner app) {
        if (app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000)) {
            app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        }
    }

    /** Taps the favourites button and returns the items of the dialog that opens. */
    private static String[] favourites(AppRunner app, WelcomeActivity welcome) {
        welcome.findViewById(R.id.layout_favourites).performClick();
        app.step();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) texts[i] = items[i].toString();
        return texts;
    }

    private static Dialog openNotifications(AppRunner app, HomeTabsActivity home) {
        home.findViewById(R.id.action_notifications).performClick();
        app.step();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ListView list = popup.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, 4000);
        return popup;
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    /** Whether every row shows its text in bold. */
    private static boolean rowsBold(ListView list) {
        boolean bold = true;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            Typeface face = ((TextView) row.findViewById(R.id.text)).getTypeface();
            bold &= face != null && (face.getStyle() & Typeface.BOLD) != 0;
        }
        return bold;
    }

    private static void chooseLanguage(AppRunner app, HomeTabsActivity home, int item) {
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        home.findViewById(R.id.action_language).performClick();
        app.step();
        MenuItem language = toolbar.getMenu().findItem(R.id.action_language);
        language.getSubMenu().performIdentifierAction(item, 0);
        app.runUntilQuiet(1000, 10000);
    }

    /** The toolbar's navigation icon, then Download in the alert it opens. */
    private static void tapUpdate(AppRunner app, HomeTabsActivity home) {
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        app.step();
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether a dialog that showed the text has been shown (it may have closed by itself since). */
    private static boolean shownDialogWithText(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return true;
        }
        return false;
    }
}

package pt.beware.buscore;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.InfoSecondMenu;
import pt.beware.buscore.fragments.ContactsFragment;
import pt.beware.buscore.fragments.InfoFragment;
import pt.beware.buscore.misc.SharedObjects;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 to 19: the info tab, the contacts tab and the local help page, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest extends WithStandInServer {

    /** Job 17: Portuguese chosen from the menu, the info tab lists that language's pages by their own titles; one opens, back. */
    @Test
    public void infoTabOpensAPageInTheChosenLanguage() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        shadowOf(home).clickMenuItem(R.id.item_pt);
        assertTrue(app.runUntil(() -> "pt".equals(SPManger.getLanguage()), 10000));
        app.runUntilQuiet(500, 10000);

        TabHost tabs = home.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        app.step();
        ViewGroup buttons = (ViewGroup) InfoFragment.instance.get().getView().findViewById(R.id.layout);
        assertEquals(Arrays.asList("Bilhetes", "Transbordos", "Objetos perdidos"), texts(buttons));

        click(buttons, "Transbordos");
        InformationItemActivity page = app.runUntilShown(InformationItemActivity.class, 10000);
        assertEquals("Transbordos", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.layout)).getChildAt(0);
        assertTrue(shown(web).contains("conte com 3 minutos"));

        page.findViewById(R.id.toolbar_back).performClick();
        assertSame(home, app.runUntilShown(HomeTabsActivity.class, 10000));
        assertEquals(2, tabs.getCurrentTab());
        app.pressBack();
        assertEquals(0, tabs.getCurrentTab());
    }

    /**
     * Job 17, slips: a page whose text has a per cent sign and a hash shows whole (the WebView read
     * it as a URL's encoded data), also when Android makes the screen again in a new process, where
     * the item it read from SharedObjects is gone.
     */
    @Test
    public void infoPageShowsItsWholeTextAgainInANewProcess() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        app.runUntilQuiet(500, 10000);
        InfoSecondMenu discounts = new InfoSecondMenu();
        discounts.setParent(Data.getInstance().getInformations().getMenus().get(0));
        discounts.setLanguage("EN");
        discounts.setTitle("Discounts");
        discounts.setContent("<p>Students pay 50% less on line #10.</p>");
        discounts.save();

        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("info");
        app.step();
        click(InfoFragment.instance.get().getView().findViewById(R.id.layout), "Discounts");
        InformationItemActivity page = app.runUntilShown(InformationItemActivity.class, 10000);
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.layout)).getChildAt(0);
        assertEquals("<p>Students pay 50% less on line #10.</p>", shown(web));

        SharedObjects.getInstance().setInfoHTML(null); // the new process has no shared item
        InformationItemActivity again = (InformationItemActivity) app.recreate();
        assertEquals("Discounts", ((TextView) again.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("<p>Students pay 50% less on line #10.</p>", shown((WebView) ((ViewGroup) again.findViewById(R.id.layout)).getChildAt(0)));
    }

    /** Job 18: contacts grouped by type; a call (permission, then confirmation), an e-mail, a map and a link start their intents. */
    @Test
    public void contactsTabCallsWritesShowsAndLinks() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        app.runUntilQuiet(500, 10000);
        TabHost tabs = home.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        app.step();
        ViewGroup table = ContactsFragment.instance.get().getView().findViewById(R.id.table);
        assertEquals(Arrays.asList("Mafrense", "Terminal Rodoviário de Mafra, 2640-000 Mafra", "261 000 101", "mafrense@example.com",
                "38.9410,-9.3320", "261 000 109", "http://www.example.com/mafrense",
                "Barraqueiro Oeste", "Terminal Rodoviário, 2560-000 Torres Vedras", "261 000 202", "oeste@example.com", "www.example.com/oeste",
                "Boa Viagem", "261 000 303", "boaviagem@example.com"), texts(table));

        // The call: the permission is asked first; once granted the user confirms the number
        click(table, "261 000 202");
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Do you want to call 261 000 202?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:261 000 202", call.getDataString());

        click(table, "oeste@example.com");
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"oeste@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(table, "38.9410,-9.3320");
        Intent map = started();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=38.9410,-9.3320", map.getDataString());

        // A link written without its scheme opens as http
        click(table, "www.example.com/oeste");
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.example.com/oeste", link.getDataString());
    }

    /** Job 19: the help button of the home toolbar opens the local page; a link inside it stays in the page. */
    @Test
    public void helpPageOpensFromHomeAndFollowsItsLinks() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        click(home.findViewById(R.id.home_toolbar), home.getString(R.string.label_help));
        WebViewActivity help = app.runUntilShown(WebViewActivity.class, 10000);
        WebView web = help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/main.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/main.html#search"));
        app.pressBack();
        assertSame(home, app.runUntilShown(HomeTabsActivity.class, 10000));
    }

    /** Slip: the contacts HomeTabsActivity downloads reach the contacts tab shown (here restored by a rotation). */
    @Test
    public void contactsTabShowsTheDownloadedContacts() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        app.runUntilQuiet(500, 10000);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        app.step();
        Data.getInstance().deleteAllContacts(); // the stored list is older than the server's
        HomeTabsActivity turned = (HomeTabsActivity) app.recreate();
        assertEquals(3, ((TabHost) turned.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(app.runUntil(() -> texts(ContactsFragment.instance.get().getView()).contains("Boa Viagem"), 10000));
    }

    /**
     * The page a WebView shows for the string it was given: loadData reads it as a URL's data,
     * percent-encoded and ending at a '#'; loadDataWithBaseURL takes it as it is.
     */
    static String shown(WebView web) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        if (page != null) return page.data;
        String data = shadowOf(web).getLastLoadData().data;
        return Uri.decode(data.contains("#") ? data.substring(0, data.indexOf('#')) : data);
    }

    private static Intent started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** The texts of the visible text views under a view, in screen order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out, null);
        return out;
    }

    static void click(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(root, new ArrayList<>(), v -> {
            if (found.isEmpty() && text.equals(((TextView) v).getText().toString())) found.add(v);
        });
        assertFalse("no view shows " + text, found.isEmpty());
        View v = found.get(0);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static void collect(View view, List<String> out, Consumer<View> each) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
            if (each != null) each.accept(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, each);
    }
}

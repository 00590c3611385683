/*
 * Robolectric tests that drive the app through AppRunner, rebuild the current screen with
 * app.recreate() at chosen points, and check the rebuilt activity with helpers from the survey,
 * info, network and search job tests. The first test walks one session through a survey, an
 * information item, next departures and trip results, keeping the same home instance throughout.
 * The second opens a survey from an intent to SplashScreen carrying a survey id, then rebuilds the
 * screen while a date picker and then a time picker is open. After each recreate, later lookups go
 * through the activity it returns, never the old one.
 */
package pt.beware.buscore;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.reactivex.disposables.Disposable;
import pt.beware.buscore.fragments.InfoFragment;
import pt.beware.standin.StandInServer;
import pt.beware.surveys.SurveysActivity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 23, 17, 16 and 11 with the device turned while a screen is in use (a configuration change:
 * the screen is made again from its saved state), as a user turns it.
 */
@RunWith(RobolectricTestRunner.class)
public class RotationTest extends WithStandInServer {

    @Test
    public void rotatedScreensGoOnWorking() throws Exception {
        new SurveyJobsTest().newProcess();
        AppRunner app = new AppRunner();

        // Turned while it loads, the survey is loaded again and shown
        app.toHome();
        SurveyJobsTest.waitForAlert(app);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.runUntilShown(SurveysActivity2.class, 10000);
        // The rebuild comes straight after the survey screen shows, before it has settled, so the
        // survey has to load again on the new instance.
        app.recreate();
        SurveysActivity2 s = SurveyJobsTest.shown(app);

        // The survey keeps its page and the answers given, and goes on to the next group
        SurveyJobsTest.forward(app, s);
        View page = SurveyJobsTest.page(s, "A sua viagem");
        SurveyJobsTest.radio(page, "Como avalia a pontualidade?", 2).performClick();
        SurveyJobsTest.radio(page, "Como avalia a limpeza do autocarro?", 3).performClick();
        SurveyJobsTest.pick(app, SurveyJobsTest.spinner(page, "De 1 a 10, recomendaria a rede a um amigo?"), "8");
        // recreate returns the rebuilt activity, so every lookup from here on uses turned, not s.
        SurveysActivity2 turned = (SurveysActivity2) app.recreate();
        app.runUntilQuiet(300, 5000);
        // One forward from the first page gives 2 of 3, and that count has to survive the rebuild.
        assertEquals("2/3", SurveyJobsTest.text(turned, R.id.current_page_text));
        View g1 = SurveyJobsTest.page(turned, "A sua viagem");
        assertTrue(SurveyJobsTest.radio(g1, "Como avalia a limpeza do autocarro?", 3).isChecked());
        assertEquals("8", SurveyJobsTest.spinner(g1, "De 1 a 10, recomendaria a rede a um amigo?").getSelectedItem());
        SurveyJobsTest.forward(app, turned);
        assertEquals("3/3", SurveyJobsTest.text(turned, R.id.current_page_text));
        SurveyJobsTest.page(turned, "Sobre si");

        // Turned again on the last page, a submit with answers missing marks them
        turned = (SurveysActivity2) app.recreate();
        app.runUntilQuiet(300, 5000);
        turned.findViewById(R.id.submit_bt).performClick();
        // 0xFFFF0000 is opaque red as an ARGB int, the colour a missing answer's label takes after
        // submit.
        assertEquals(0xFFFF0000, SurveyJobsTest.label(SurveyJobsTest.page(turned, "Sobre si"), "Que linha usa mais?").getCurrentTextColor());
        app.pressBack();
        SurveyJobsTest.waitForAlert(app);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // This home instance is reused after every later return to HomeTabsActivity, which holds
        // only while those returns don't rebuild it.
        HomeTabsActivity home = app.runUntilShown(HomeTabsActivity.class, 5000);

        // The information page keeps its title and content
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("info");
        app.step();
        InfoJobsTest.click(InfoFragment.instance.get().getView().findViewById(R.id.layout), "Changing buses");
        app.runUntilShown(InformationItemActivity.class, 10000);
        InformationItemActivity info = (InformationItemActivity) app.recreate();
        assertEquals("Changing buses", ((TextView) info.findViewById(R.id.toolbar_title)).getText().toString());
        // The item's content is read from a WebView, the first child of the layout.
        WebView web = (WebView) ((ViewGroup) info.findViewById(R.id.layout)).getChildAt(0);
        assertTrue(InfoJobsTest.shown(web).contains("allow 3 minutes"));
        info.findViewById(R.id.toolbar_back).performClick();
        app.runUntilShown(HomeTabsActivity.class, 10000);

        // Next departures keep refreshing, and the live buses move on the restored map
        NetworkJobsTest.openNetworkTab(app, home);
        NetworkJobsTest.search(app, home, "mafra");
        NetworkJobsTest.rowView(home.findViewById(R.id.list), 1).performClick();
        app.runUntilShown(NextStopsActivity.class, 10000);
        app.runUntilQuiet(500, 10000);
        NextStopsActivity next = (NextStopsActivity) app.recreate();
        app.runUntilQuiet(500, 10000);
        // The fragment in the container must be the same object as the mapFragment field, so the
        // field points at the restored fragment rather than one left unattached.
        assertSame(next.getSupportFragmentManager().findFragmentById(R.id.fragment_container), next.mapFragment);
        Disposable first = next.disposable;
        NetworkJobsTest.idleFor(app, 20);
        // A different Disposable after idling shows that the refresh subscription was replaced, so
        // refreshing went on after the rebuild.
        assertNotSame(first, next.disposable);
        assertEquals(4, ((ListView) next.findViewById(R.id.list)).getAdapter().getCount());
        GoogleMap map = NetworkJobsTest.map(app, next.mapFragment);
        assertEquals(4, NetworkJobsTest.buses(map).size());
        app.pressBack();
        app.runUntilShown(HomeTabsActivity.class, 5000);

        // The trip results: one direction's header and trips, and a switch that sends the chosen stop
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("search");
        app.runUntilQuiet(300, 5000);
        ((TextView) home.findViewById(R.id.origin_et)).setText("Ericeira");
        // Grants both location permissions and sets this GPS fix, whose nearest stop in the list
        // is Mafra Palácio, stop 102.
        SearchJobsTest.grantLocation(38.9372, -9.3268);
        home.findViewById(R.id.near_destination_bt).performClick();
        LocationChoice near = app.runUntilShown(LocationChoice.class, 10000);
        app.runUntilQuiet(300, 5000);
        SearchJobsTest.row(near.findViewById(R.id.list), 0).performClick();
        app.runUntilShown(HomeTabsActivity.class, 10000);
        home.findViewById(R.id.search_bt).performClick();
        SearchResultsActivity results = app.runUntilShown(SearchResultsActivity.class, 30000);
        app.runUntilQuiet(300, 5000);
        // The outbound first row's duration, compared again after the rebuild.
        String outbound = SearchJobsTest.text(SearchJobsTest.row(results.findViewById(R.id.list), 0), R.id.duration);
        results.findViewById(R.id.button_switchOD).performClick();
        app.runUntil(() -> "Mafra".equals(SearchJobsTest.text(results.getWindow().getDecorView(), R.id.trip_orig)), 10000);

        SearchResultsActivity again = (SearchResultsActivity) app.recreate();
        app.runUntilQuiet(300, 5000);
        // After the rebuild the screen shows the outbound direction again, even though the return
        // direction was showing when it turned.
        assertEquals("Ericeira", SearchJobsTest.text(again.getWindow().getDecorView(), R.id.trip_orig));
        assertEquals(outbound, SearchJobsTest.text(SearchJobsTest.row(again.findViewById(R.id.list), 0), R.id.duration));
        // Starts capturing the GetTrips2 requests from the OkHttp logger; earlier handlers on that
        // logger are removed.
        List<String> requests = SearchJobsTest.recordRequests();
        again.findViewById(R.id.button_switchOD).performClick();
        app.runUntil(() -> "Mafra".equals(SearchJobsTest.text(again.getWindow().getDecorView(), R.id.trip_orig)), 10000);
        // Exactly one request, so the return trips are asked for again after the rebuild; the
        // closing bracket pins 102 as the last parameter's whole value, so a stopIdStart of 1020
        // would not match.
        assertTrue(requests.toString(), requests.size() == 1 && requests.get(0).contains("stopIdStart=102]"));
    }

    /** Job 23: a date or a time picker that is open when the device turns fills its field once picked. */
    @Test
    public void pickersOpenWhenTurnedFillTheirFields() throws Exception {
        new SurveyJobsTest().newProcess();
        AppRunner app = new AppRunner();
        app.toWelcome();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
        push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        push.putExtra("survey_id", "2");
        // FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK starts the splash on a fresh task, so the survey
        // comes only from the survey_id extra.
        app.start(push);
        SurveyJobsTest.waitForAlert(app);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        SurveysActivity2 s = SurveyJobsTest.shown(app);
        SurveyJobsTest.forward(app, s);

        field(SurveyJobsTest.page(s, "Ocorrência"), "Data da ocorrência").performClick();
        // Lets the picker open before the screen is rebuilt, so it is the open dialog across the
        // turn.
        app.step();
        s = (SurveysActivity2) app.recreate();
        app.runUntilQuiet(300, 5000);
        // The newest dialog after the rebuild is the restored picker; the cast fails if a
        // different dialog came last.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so month 4 is written as 05 in the field.
        date.updateDate(2024, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.step();

        field(SurveyJobsTest.page(s, "Ocorrência"), "Hora da ocorrência").performClick();
        app.step();
        s = (SurveysActivity2) app.recreate();
        app.runUntilQuiet(300, 5000);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour and minute are zero-padded in the field, so 9 and 5 read as 09:05.
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.step();

        // The page is found in the activity from the second rebuild, so the date picked earlier
        // must also have carried over.
        View g = SurveyJobsTest.page(s, "Ocorrência");
        assertEquals("17-05-2024", field(g, "Data da ocorrência").getText().toString());
        assertEquals("09:05", field(g, "Hora da ocorrência").getText().toString());
    }

    /**
     * Returns the first EditText inside the question's answer view; get(0) throws if that view
     * holds none.
     */
    private static EditText field(View page, String question) {
        return SurveyJobsTest.views(SurveyJobsTest.answer(page, question), EditText.class).get(0);
    }
}

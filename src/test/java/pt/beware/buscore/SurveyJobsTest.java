package pt.beware.buscore;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import pt.beware.standin.StandInServer;
import pt.beware.surveys.SurveysActivity2;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.SurveysManager;

import static org.junit.Assert.*;

/**
 * The survey jobs (22 to 24) run as a user runs them, against the stand-in server: the offer at
 * home and from a push, answering a survey page by page, and sending the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobsTest extends WithStandInServer {

    /** Each test is a new install: the survey module's singletons start again as in a new process. */
    @Before
    public void newProcess() throws Exception {
        // Clears the manager's static field by reflection, so no survey state from an earlier test
        // in the same JVM carries over; clearRecords empties the server's submission list, so
        // submissions() counts only this test's sends.
        Field instance = SurveysManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StandInServer.clearRecords();
    }

    /** Job 22 at home: "later" and "no" put a survey aside, and the next one is offered on the next return home. */
    @Test
    public void homeOffersSurveysUntilPutAside() {
        AppRunner app = new AppRunner();
        HomeTabsActivity home = app.toHome();
        assertEquals("Would you like to answer the survey Satisfação com o serviço?", waitForAlert(app));
        // Neutral is the "later" answer, which the last asserts show leaves the survey not blocked
        // forever.
        app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // The alert only comes back on a fresh return home, so the test leaves for help and comes
        // back.
        backHome(app, home);
        assertEquals("Would you like to answer the survey Registo de ocorrência?", waitForAlert(app));
        // Negative is "no", which blocks survey 2 forever.
        app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        backHome(app, home);
        // Both surveys are put aside, so the return home offers nothing.
        assertFalse(alertShowing());
        assertFalse(Data.getInstance().getBlockedSurvey(1).isBlockedForever());
        assertTrue(Data.getInstance().getBlockedSurvey(2).isBlockedForever());
    }

    /** Job 23: the intro, a page per group with a control per answer type, the mandatory check, back, and cancel. */
    @Test
    public void answeringPageByPage() {
        AppRunner app = new AppRunner();
        SurveysActivity2 s = openFromHome(app);
        assertEquals("Satisfação com o serviço", label(page(s, "Satisfação com o serviço"), "Satisfação com o serviço").getText().toString());
        assertNotNull(label(page(s, "Satisfação com o serviço"), "Obrigado por nos ajudar a melhorar."));
        // The counter is 1-based and counts the intro page, so three pages means the intro plus
        // two question groups.
        assertEquals("1/3", text(s, R.id.current_page_text));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.goBack).getVisibility());

        forward(app, s);
        View g1 = page(s, "A sua viagem");
        assertEquals("2/3", text(s, R.id.current_page_text));
        // Each answer type gives a different control: the radio counts, and the eleven spinner
        // items, are what the survey defines for each question.
        assertEquals(3, views(answer(g1, "Como avalia a pontualidade?"), RadioButton.class).size());
        assertEquals(5, views(answer(g1, "Como avalia a limpeza do autocarro?"), RadioButton.class).size());
        assertEquals(11, spinner(g1, "De 1 a 10, recomendaria a rede a um amigo?").getCount());
        assertEquals(2, views(answer(g1, "Viajou com bagagem?"), RadioButton.class).size());

        // Mandatory answers left empty: the way forward stays closed and their labels turn red
        radio(g1, "Como avalia a pontualidade?", 2).performClick();
        // Only pontualidade is answered, so the mandatory check stops the move and the counter
        // stays on 2/3.
        forward(app, s);
        assertEquals("Preencha todos os campos obrigatórios assinalados com *", ShadowToast.getTextOfLatestToast());
        assertEquals("2/3", text(s, R.id.current_page_text));
        // Red is 0xFFFF0000, opaque red; only the unanswered mandatory labels get it.
        assertEquals(0xFFFF0000, label(g1, "Como avalia a limpeza do autocarro?").getCurrentTextColor());
        assertEquals(0xFFFF0000, label(g1, "De 1 a 10, recomendaria a rede a um amigo?").getCurrentTextColor());
        assertNotEquals(0xFFFF0000, label(g1, "Como avalia a pontualidade?").getCurrentTextColor());
        // Bagagem is unanswered but stays uncoloured, so it is an optional question.
        assertNotEquals(0xFFFF0000, label(g1, "Viajou com bagagem?").getCurrentTextColor());

        radio(g1, "Como avalia a limpeza do autocarro?", 3).performClick();
        pick(app, spinner(g1, "De 1 a 10, recomendaria a rede a um amigo?"), "8");
        forward(app, s);
        View g2 = page(s, "Sobre si");
        assertEquals("3/3", text(s, R.id.current_page_text));
        // On the last page submit replaces the forward button.
        assertEquals(View.VISIBLE, s.findViewById(R.id.submit_bt).getVisibility());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.goForward).getVisibility());
        // texts gives the buttons' labels in layout order, so this also checks the options' order.
        assertEquals("[10, 20, 12A]", texts(views(answer(g2, "Que linha usa mais?"), RadioButton.class)));
        assertEquals("[Todos os dias, Todas as semanas, Raramente]", texts(views(answer(g2, "Com que frequência viaja?"), RadioButton.class)));
        assertEquals(1, views(answer(g2, "Comentários"), EditText.class).size());

        s.findViewById(R.id.goBack).performClick();
        app.step();
        assertEquals("2/3", text(s, R.id.current_page_text));
        // After going back the same g1 view still holds the choices, so this page was not rebuilt.
        assertTrue(radio(g1, "Como avalia a limpeza do autocarro?", 3).isChecked());
        assertEquals("8", spinner(g1, "De 1 a 10, recomendaria a rede a um amigo?").getSelectedItem());

        // Cancel asks first: "stay" keeps the survey, "leave" closes it and sends nothing
        app.pressBack();
        assertEquals("Do you want to leave the survey? Your answers will be lost.", waitForAlert(app));
        // Negative means "stay": the activity on top must still be the same survey instance.
        app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertSame(s, app.current());
        forward(app, s);
        s.findViewById(R.id.cancel_bt).performClick();
        app.step();
        assertEquals("Do you want to leave the survey? Your answers will be lost.", waitForAlert(app));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.runUntilShown(HomeTabsActivity.class, 5000);
        // Leaving sends nothing and queues nothing.
        assertTrue(StandInServer.submissions().isEmpty());
        assertTrue(Data.getInstance().getURLResponses().isEmpty());
    }

    /** Job 24: the answers go to the server as given, the thanks panel closes the survey, and it is not offered again. */
    @Test
    public void submittingSendsTheAnswers() {
        AppRunner app = new AppRunner();
        SurveysActivity2 s = openFromHome(app);
        forward(app, s);
        View g1 = page(s, "A sua viagem");
        radio(g1, "Como avalia a pontualidade?", 2).performClick();
        radio(g1, "Como avalia a limpeza do autocarro?", 3).performClick();
        pick(app, spinner(g1, "De 1 a 10, recomendaria a rede a um amigo?"), "8");
        // Every question is answered, optional ones included, so the sent map holds one entry per
        // question.
        radio(g1, "Viajou com bagagem?", 1).performClick();
        forward(app, s);
        View g2 = page(s, "Sobre si");
        radio(g2, "Que linha usa mais?", 1).performClick();
        radio(g2, "Com que frequência viaja?", 2).performClick();
        views(answer(g2, "Comentários"), EditText.class).get(0).setText("Bom serviço");
        s.findViewById(R.id.submit_bt).performClick();

        // Sending is asynchronous; the thanks message appears only once submit is handled, so the
        // test waits up to 10 s.
        assertTrue(app.runUntil(() -> s.findViewById(R.id.thanks_message) != null, 10000));
        assertEquals("Thank you for taking part!", text(s, R.id.thanks_message));
        assertEquals(1, StandInServer.submissions().size());
        StandInServer.Submission sent = StandInServer.submissions().get(0);
        assertEquals(1, sent.surveyId);
        assertEquals("U-1001", sent.asset);
        // The map is compared through its toString, so both the key order and the value format are
        // checked.
        assertEquals("{111=2, 121=3, 131=7, 141=1, 211=1, 221=2, 231=Bom serviço}", sent.answers.toString());
        // An empty queue means the answers went straight out and nothing is left to resend.
        assertTrue(Data.getInstance().getURLResponses().isEmpty());

        s.findViewById(R.id.thanks_submit).performClick();
        app.runUntilShown(HomeTabsActivity.class, 5000);
        // Survey 1 is not offered again, so home now offers the second one.
        assertEquals("Would you like to answer the survey Registo de ocorrência?", waitForAlert(app));
    }

    /**
     * Job 22 from a push, and every answer type of the second survey: a page built again shows the
     * answers given, and answers that could not be sent go out at the next start.
     */
    @Test
    public void pushedSurveyQueuedWhileOfflineGoesAtNextStart() throws Exception {
        AppRunner app = new AppRunner();
        // The app already has a welcome screen before the push arrives, so the push lands on a
        // running app.
        app.toWelcome();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
        // The flags start the splash as a fresh task, as a push notification's intent does.
        push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The survey id travels as a string extra.
        push.putExtra("survey_id", "2");
        app.start(push);
        assertEquals("Would you like to answer the survey Registo de ocorrência?", waitForAlert(app));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        SurveysActivity2 s = shown(app);
        // This survey has three question groups after the intro, so there are four pages.
        assertEquals("1/4", text(s, R.id.current_page_text));

        forward(app, s);
        View g = page(s, "Ocorrência");
        pick(app, spinner(g, "Avalie o motorista"), "4");
        pick(app, spinner(g, "Importância"), "8");
        views(answer(g, "Data da ocorrência"), EditText.class).get(0).performClick();
        app.step();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so the month argument 4 shows as 05 in the text
        // asserted later.
        date.updateDate(2024, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        views(answer(g, "Hora da ocorrência"), EditText.class).get(0).performClick();
        app.step();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The extra step lets the time field update after the dialog closes, before the next page
        // is shown.
        app.step();
        forward(app, s);
        views(answer(page(s, "A linha"), "Linha"), EditText.class).get(0).setText("12A");
        forward(app, s);
        views(answer(page(s, "O que aconteceu"), "Descreva o que aconteceu"), EditText.class).get(0).setText("Travou a fundo");

        // Back to the first group, whose page the pager has built again
        s.findViewById(R.id.goBack).performClick();
        app.step();
        s.findViewById(R.id.goBack).performClick();
        app.step();
        View again = page(s, "Ocorrência");
        // A different view object proves the pager built this page again, so the values below must
        // come from the answers stored for it.
        assertNotSame(g, again);
        assertEquals("4", spinner(again, "Avalie o motorista").getSelectedItem());
        assertEquals("8", spinner(again, "Importância").getSelectedItem());
        assertEquals("17-05-2024", views(answer(again, "Data da ocorrência"), EditText.class).get(0).getText().toString());
        assertEquals("09:05", views(answer(again, "Hora da ocorrência"), EditText.class).get(0).getText().toString());

        // The splash's start-up has gone on behind the survey, and has not covered it
        assertSame(s, app.current());

        // No server: the answers stay queued
        StandInServer.stop();
        // Three moves forward, from page 2 to page 4, the last one.
        forward(app, s);
        forward(app, s);
        forward(app, s);
        s.findViewById(R.id.submit_bt).performClick();
        // The thanks message still shows after a failed send; the longer wait allows for the
        // failing request.
        assertTrue(app.runUntil(() -> s.findViewById(R.id.thanks_message) != null, 30000));
        // Exactly one queued response holds this survey's answers.
        assertEquals(1, Data.getInstance().getURLResponses().size());

        // The server comes back, but the queue is only sent at the next start.
        StandInServer.start();
        s.findViewById(R.id.thanks_submit).performClick();
        // The splash, on top again, goes on to the welcome screen
        app.runUntilShown(WelcomeActivity.class, 30000);
        // Nothing is sent yet on returning to the splash and welcome.
        assertTrue(StandInServer.submissions().isEmpty());
        // A new launch is the next start, which sends the queued answers.
        app.launch();
        assertTrue(app.runUntil(() -> !StandInServer.submissions().isEmpty(), 20000));
        StandInServer.Submission sent = StandInServer.submissions().get(0);
        assertEquals(2, sent.surveyId);
        assertEquals("{311=3, 312=7, 321=17-05-2024, 331=09:05, 341=12A, 351=Travou a fundo}", sent.answers.toString());
        // Once sent, the queued entry is removed.
        assertTrue(app.runUntil(() -> Data.getInstance().getURLResponses().isEmpty(), 5000));
    }

    /**
     * Before any alert has been shown the latest alert is null, which counts as not showing.
     */
    static boolean alertShowing() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing();
    }

    /** Waits for an alert and gives its message. */
    static String waitForAlert(AppRunner app) {
        // Waits up to 10 s, then reads the text of the standard android.R.id.message view.
        assertTrue("no alert", app.runUntil(SurveyJobsTest::alertShowing, 10000));
        return String.valueOf(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText());
    }

    /** Leaves home for the help page and comes back, as a user does. */
    static void backHome(AppRunner app, HomeTabsActivity home) {
        // Resetting makes the latest alert null, so waitForAlert waits for a new dialog and
        // doesn't find the one already answered.
        ShadowAlertDialog.reset();
        // The help entry is found by its label text in the home window.
        label(home.getWindow().getDecorView(), home.getString(R.string.label_help)).performClick();
        app.runUntilShown(WebViewActivity.class, 5000);
        app.pressBack();
        app.runUntilShown(HomeTabsActivity.class, 5000);
    }

    /** Home, "yes" to the first survey offered, and its intro. */
    static SurveysActivity2 openFromHome(AppRunner app) {
        app.toHome();
        // The alert's text is read only to wait for it; the positive button is "yes".
        waitForAlert(app);
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return shown(app);
    }

    static SurveysActivity2 shown(AppRunner app) {
        // The activity can show before its pager; pages are only read once the pager is visible,
        // and one more step lets the pager lay them out.
        SurveysActivity2 s = app.runUntilShown(SurveysActivity2.class, 10000);
        assertTrue(app.runUntil(() -> s.findViewById(R.id.pager).getVisibility() == View.VISIBLE, 10000));
        app.step();
        return s;
    }

    static void forward(AppRunner app, SurveysActivity2 s) {
        s.findViewById(R.id.goForward).performClick();
        app.step();
    }

    static String text(android.app.Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    static String texts(List<? extends TextView> views) {
        List<String> t = new ArrayList<>();
        for (TextView v : views) t.add(v.getText().toString());
        return t.toString();
    }

    /** The page of the survey that shows a text. */
    static View page(SurveysActivity2 s, String shown) {
        // The fragment manager can hold neighbouring pages too, so the text must be one that only
        // the wanted page shows; the first match wins.
        for (Fragment f : s.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && label(f.getView(), shown) != null) return f.getView();
        }
        throw new AssertionError("no page shows " + shown);
    }

    /** The label showing a text, or a question's label ("2 text", "2 text *"). */
    static TextView label(View root, String shown) {
        for (TextView t : views(root, TextView.class)) {
            String s = t.getText().toString();
            if (s.equals(shown) || s.matches("\\d+ " + Pattern.quote(shown) + "( \\*)?")) return t;
        }
        return null;
    }

    /** The row of a question's first answer. */
    static View answer(View page, String question) {
        // Climbs from the label to the ancestor whose parent is question_layout, which is that
        // question's row. The question must have a label inside a question_layout.
        View v = label(page, question);
        while (((View) v.getParent()).getId() != R.id.question_layout) v = (View) v.getParent();
        return v;
    }

    static RadioButton radio(View page, String question, int option) {
        // The option is a 0-based index in layout order, so 2 is the third button.
        return views(answer(page, question), RadioButton.class).get(option);
    }

    static Spinner spinner(View page, String question) {
        return views(answer(page, question), Spinner.class).get(0);
    }

    /** Picks an option of a drop-down as a user does. */
    static void pick(AppRunner app, Spinner spinner, String option) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals, so the option must equal the adapter's item object,
            // here a String.
            if (option.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // The step lets the selection listener run before the next read.
                app.step();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /**
     * Depth-first and pre-order, with the root itself included, so the list keeps the views'
     * on-screen order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}

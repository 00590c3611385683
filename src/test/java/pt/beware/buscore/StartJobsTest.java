package pt.beware.buscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.domain.VersionsUpdate;
import pt.beware.buscore.services.FirebaseListenerService;
import pt.beware.buscore.usersession.User;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;
import pt.beware.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4 and 6: the start, the tutorial, signing in and out, push. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends WithStandInServer {

    private AppRunner app;

    /** Errors that reach no handler: on a device they end the app. */
    private final List<Throwable> rxErrors = new ArrayList<>();

    @Before
    public void fresh() {
        StandInServer.clearRecords();
        RxJavaPlugins.setErrorHandler(rxErrors::add);
        app = new AppRunner();
    }

    @After
    public void noErrorHandler() {
        RxJavaPlugins.setErrorHandler(null);
    }

    /** Job 1: the first start, from the launcher to the home tabs. */
    @Test
    public void firstStart() {
        app.launch();
        assertTrue("first download offered", app.runUntil(StartJobsTest::alertShowing, 30000));
        // Push: Firebase set up with the notification server's configuration; the push service then
        // hands the app its token, which the app registers.
        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
        assertEquals("standin-api-key-0001", FirebaseApp.getApps(RuntimeEnvironment.getApplication()).get(0).getOptions().getApiKey());
        newToken("token-first-start");
        assertTrue(app.runUntil(() -> StandInServer.registeredTokens().contains("token-first-start"), 10000));

        // The mandatory first download, then the tutorial
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TutorialActivity tutorial = app.runUntilShown(TutorialActivity.class, 60000);
        VersionsUpdate versions = Data.getInstance().getVersionsUpdate();
        assertTrue("versions saved as the server's", versions.isUpdated());
        assertFalse(Data.getInstance().getAllStops().isEmpty());
        assertTrue(Data.getInstance().getInformations() != null);
        File logos = RuntimeEnvironment.getApplication().getDir("logos", Context.MODE_PRIVATE);
        assertTrue(new File(logos, "mafrense.png").length() > 0);
        assertTrue(new File(logos, "boa-viagem.png").length() > 0);

        // Tutorial skipped, sign in, welcome, home
        tutorial.findViewById(R.id.tutorial_btn_end).performClick();
        AuthenticationActivity auth = app.runUntilShown(AuthenticationActivity.class, 10000);
        signIn(auth, "ana@example.com", "bus-1234");
        WelcomeActivity welcome = app.runUntilShown(WelcomeActivity.class, 30000);
        welcome.findViewById(R.id.layout_search).performClick();
        app.runUntilShown(HomeTabsActivity.class, 30000);
        assertTrue(rxErrors.toString(), rxErrors.isEmpty());
    }

    /** Job 2: a later start with newer data on the server: the update offered; no goes on, yes downloads. */
    @Test
    public void laterStartOffersUpdate() throws Exception {
        app.toWelcome();
        int stops = Data.getInstance().getAllStops().size();
        int schedules = Data.getInstance().getVersionsUpdate().getSchedulesVersion();
        StandInServer.bumpVersions();
        try {
            app.launch();
            assertTrue("update offered", app.runUntil(StartJobsTest::alertShowing, 30000));
            assertEquals(app.current().getString(R.string.message_new_update),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
            app.runUntilShown(WelcomeActivity.class, 30000);
            assertEquals(schedules, Data.getInstance().getVersionsUpdate().getSchedulesVersion());
            assertFalse(Data.getInstance().getVersionsUpdate().isUpdated());

            app.launch();
            assertTrue("update offered again", app.runUntil(StartJobsTest::alertShowing, 30000));
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            app.runUntil(() -> app.current() instanceof WelcomeActivity && Data.getInstance().getVersionsUpdate().isUpdated(), 60000);
            assertTrue(app.current() instanceof WelcomeActivity);
            assertEquals(schedules + 1, Data.getInstance().getVersionsUpdate().getSchedulesVersion());
            assertEquals("the network replaced, not added twice", stops, Data.getInstance().getAllStops().size());
        } finally {
            // the server's own data again for the other tests
            StandInServer.stop();
            StandInServer.start();
        }

        // A later start with the server out of reach opens the app on the stored data
        StandInServer.stop();
        try {
            app.launch();
            app.runUntilShown(WelcomeActivity.class, 30000);
            assertTrue(rxErrors.toString(), rxErrors.isEmpty());
        } finally {
            StandInServer.start();
        }
    }

    /** Job 3: the tutorial's slides and dots, its end, and the replay from the info tab. */
    @Test
    public void tutorialAndReplay() {
        SPManger.setUserData(new Gson().fromJson("{userId:'U-1001',username:'ana@example.com',name:'Ana'}", User.class));
        app.launch();
        assertTrue(app.runUntil(StartJobsTest::alertShowing, 30000));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TutorialActivity tutorial = app.runUntilShown(TutorialActivity.class, 60000);

        ViewPager slides = tutorial.findViewById(R.id.viewPager);
        Button end = tutorial.findViewById(R.id.tutorial_btn_end);
        assertEquals(3, slides.getAdapter().getCount());
        assertEquals(3, ((TabLayout) tutorial.findViewById(R.id.tabDots)).getTabCount());
        assertNotNull(((ImageView) slides.getChildAt(0).findViewById(R.id.imgTutorial)).getDrawable());
        assertEquals(tutorial.getString(R.string.tutorial_skip_button_text), end.getText().toString());
        slides.setCurrentItem(1, false);
        app.step();
        slides.setCurrentItem(2, false);
        app.step();
        assertTrue(((TabLayout) tutorial.findViewById(R.id.tabDots)).getTabAt(2).isSelected());
        assertEquals(tutorial.getString(R.string.tutorial_end_button_text), end.getText().toString());
        assertTrue(tutorial.getSharedPreferences("TutorialPref", 0).getBoolean("DoneTutorial", false));
        end.performClick();

        // signed in already: the welcome screen, then home, the info tab and the replay
        app.runUntilShown(WelcomeActivity.class, 30000).findViewById(R.id.layout_search).performClick();
        HomeTabsActivity home = app.runUntilShown(HomeTabsActivity.class, 30000);
        // home may offer a survey first (issue K's): later
        if (alertShowing()) app.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // the info tab (Robolectric's TabHost keeps no tab views to click: the tab is chosen as a click does)
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        app.runUntilQuiet(500, 10000);
        ViewGroup replay = home.findViewById(R.id.layout_tutorial);
        assertEquals(home.getString(R.string.tutorial_repeat_title), ((TextView) replay.getChildAt(0).findViewById(R.id.text)).getText().toString());
        replay.getChildAt(0).performClick();
        tutorial = app.runUntilShown(TutorialActivity.class, 10000);
        tutorial.findViewById(R.id.tutorial_btn_end).performClick();
        app.runUntilShown(WelcomeActivity.class, 30000);
    }

    /** Job 4: a refused sign-in stays on the sign-in screen; a good one opens the welcome screen, which logs out. */
    @Test
    public void logInAndOut() {
        RuntimeEnvironment.getApplication().getSharedPreferences("TutorialPref", 0).edit().putBoolean("DoneTutorial", true).commit();
        app.launch();
        assertTrue(app.runUntil(StartJobsTest::alertShowing, 30000));
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AuthenticationActivity auth = app.runUntilShown(AuthenticationActivity.class, 60000);

        signIn(auth, "ana@example.com", "wrong");
        TextView error = auth.findViewById(R.id.auth_error);
        assertTrue(app.runUntil(() -> error.getVisibility() == View.VISIBLE && auth.findViewById(R.id.auth_sign_in).isEnabled(), 20000));
        assertEquals("Email ou palavra-passe errados.", error.getText().toString());
        app.runUntilQuiet(500, 5000);
        assertTrue(app.current() == auth);
        assertNull(SPManger.getUserData());

        signIn(auth, "ana@example.com", "bus-1234");
        WelcomeActivity welcome = app.runUntilShown(WelcomeActivity.class, 30000);
        assertEquals("U-1001", SPManger.getUserData().getUserId());
        View logout = welcome.findViewById(R.id.image_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        app.runUntilShown(AuthenticationActivity.class, 10000);
        assertTrue(welcome.isFinishing());
        assertNull(SPManger.getUserData());
    }

    /**
     * Job 6: the stored token is registered at start; a push shows a notification that opens the
     * app, with the survey id when the push has one.
     */
    @Test
    public void pushTokenAndNotification() throws Exception {
        newToken("token-push");
        assertTrue(app.runUntil(() -> StandInServer.registeredTokens().contains("token-push"), 10000));
        assertTrue("the push service hears it registered", app.runUntil(StartJobsTest::tokenRegisteredLogged, 10000));
        StandInServer.clearRecords();
        ShadowLog.clear();
        app.launch();
        assertTrue("token registered at start", app.runUntil(() -> StandInServer.registeredTokens().contains("token-push"), 30000));
        assertTrue("the start hears it registered", app.runUntil(StartJobsTest::tokenRegisteredLogged, 10000));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        push(new Intent().putExtra("title", "Obras").putExtra("body", "A paragem muda de lugar."));
        Notification shown = shadowOf(manager).getNotification(FirebaseListenerService.NOTIFICATION_ID);
        assertEquals("Obras", shadowOf(shown).getContentTitle().toString());
        assertEquals("A paragem muda de lugar.", shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        assertFalse(open.hasExtra("survey_id"));

        push(new Intent().putExtra("body", "Responda ao inquérito.").putExtra("survey_id", "1"));
        assertEquals(1, shadowOf(manager).size());
        shown = shadowOf(manager).getNotification(FirebaseListenerService.NOTIFICATION_ID);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_title), shadowOf(shown).getContentTitle().toString());

        // the user taps it: the app opens with the survey id
        Activity first = app.current();
        shown.contentIntent.send();
        assertTrue(app.runUntil(() -> app.current() != first && app.current() instanceof SplashScreen, 10000));
        assertEquals("1", app.current().getIntent().getStringExtra("survey_id"));

        // no title and no survey: the app's name
        push(new Intent().putExtra("body", "Bom dia."));
        shown = shadowOf(manager).getNotification(FirebaseListenerService.NOTIFICATION_ID);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
    }

    /**
     * The first start's error paths: no internet, or the server out of reach, closes the app with a
     * message; a failed first download offers it again.
     */
    @Test
    public void firstStartErrors() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = app.launch();
        assertTrue(app.runUntil(splash::isFinishing, 10000));
        assertEquals(splash.getString(R.string.main_search_no_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        StandInServer.stop();
        try {
            Activity splash2 = app.launch();
            assertTrue(app.runUntil(splash2::isFinishing, 10000));
            assertEquals("Erro a comunicar com servidor.", ShadowToast.getTextOfLatestToast());
        } finally {
            StandInServer.start();
        }

        app.launch();
        assertTrue(app.runUntil(StartJobsTest::alertShowing, 30000));
        StandInServer.stop();
        try {
            app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(app.runUntil(() -> "Erro a ligar ao servidor".equals(ShadowToast.getTextOfLatestToast()) && alertShowing(), 20000));
        } finally {
            StandInServer.start();
        }
        app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.runUntilShown(TutorialActivity.class, 60000);
        assertTrue(rxErrors.toString(), rxErrors.isEmpty());
    }

    /**
     * Job 6's survey push at a start: "later" to the survey before the first download waits for
     * it, and a survey that the server no longer has, answered late, lets a later start go on.
     */
    @Test
    public void surveyPushWaitsForTheStartUp() throws Exception {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("survey_id", "2");
        app.start(push);
        String survey = "Would you like to answer the survey Registo de ocorrência?";
        String download = RuntimeEnvironment.getApplication().getString(R.string.message_mandatory_download);
        assertTrue(app.runUntil(() -> alert(survey) != null && alert(download) != null, 30000));
        alert(survey).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        app.runUntilQuiet(500, 5000);
        assertTrue("no next screen before the download", app.current() instanceof SplashScreen);
        alert(download).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.runUntilShown(TutorialActivity.class, 60000);
        assertFalse(Data.getInstance().getAllStops().isEmpty());

        app.toWelcome();
        StandInServer.answerSurveysLate(5000); // after the start-up has reached its end
        try {
            app.start(new Intent(push).putExtra("survey_id", "99"));
            app.runUntilShown(WelcomeActivity.class, 30000);
        } finally {
            StandInServer.answerSurveysLate(0);
        }
        assertTrue(rxErrors.toString(), rxErrors.isEmpty());
    }

    /** The alert on screen with this message, or null. */
    private static AlertDialog alert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    private void signIn(AuthenticationActivity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.auth_email)).setText(email);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_sign_in).performClick();
    }

    /** The push service hands the app a new token. */
    private static void newToken(String token) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token);
        Robolectric.buildService(FirebaseListenerService.class, intent).create().startCommand(0, 1);
    }

    /** A push message arrives: the push service starts the app's messaging service with it. */
    private static void push(Intent message) {
        message.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        Robolectric.buildService(FirebaseListenerService.class, message).create().startCommand(0, 1);
    }

    private static boolean tokenRegisteredLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SplashScreen.TAG)) {
            if ("Firebase token registered on server".equals(item.msg)) return true;
        }
        return false;
    }

    private static boolean alertShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }
}

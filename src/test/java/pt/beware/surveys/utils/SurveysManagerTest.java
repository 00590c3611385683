package pt.beware.surveys.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.AppRunner;
import pt.beware.buscore.SurveyJobsTest;
import pt.beware.buscore.WithStandInServer;
import pt.beware.buscore.misc.Config;

import static org.junit.Assert.assertFalse;

/** The survey item lookup that a push starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SurveysManagerTest extends WithStandInServer {

    /** A lookup disposed before the reply comes is cancelled: its caller hears nothing more. */
    @Test
    public void disposedItemLookupDeliversNothing() throws Exception {
        new SurveyJobsTest().newProcess();
        AppRunner app = new AppRunner();
        Config.getProfile().prepareSurveys();
        List<Object> heard = new ArrayList<>();
        SurveysManager.getSurveyItem("2").subscribe(heard::add, heard::add).dispose();
        assertFalse(app.runUntil(() -> !heard.isEmpty(), 3000));
    }
}

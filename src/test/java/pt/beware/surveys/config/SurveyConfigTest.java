/*
 * Builds the survey config through the app profile, puts it in an Intent, flattens that Intent
 * into a Parcel and rebuilds it, then checks that the base URL, item URL and asset id survive.
 */
package pt.beware.surveys.config;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.buscore.misc.Config;
import pt.beware.surveys.utils.SurveysManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The survey config that the app builds, carried to another screen in an intent as Android carries it. */
@RunWith(RobolectricTestRunner.class)
public class SurveyConfigTest {

    @Test
    public void configCarriedInAnIntentKeepsItsServers() {
        Config.getProfile().prepareSurveys();
        SurveyConfig config = SurveysManager.getConfig();
        assertNotNull(config.getBaseURL());

        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("config", config).writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before createFromParcel reads.
        parcel.setDataPosition(0);
        Intent carried = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without SurveyConfig's class loader, the extra's custom Parcelable class may not be
        // found when it is unparcelled.
        carried.setExtrasClassLoader(SurveyConfig.class.getClassLoader());
        SurveyConfig rebuilt = carried.getParcelableExtra("config");
        assertEquals(config.getBaseURL(), rebuilt.getBaseURL());
        assertEquals(config.getItemURL(), rebuilt.getItemURL());
        assertEquals(config.getIDAsset(), rebuilt.getIDAsset());
    }
}

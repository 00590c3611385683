/*
 * Activity that reads the survey item id from its launch extras, loads the shared SurveyConfig,
 * shows the survey layout and registers itself with the default EventBus. Its dialog listener
 * dismisses the activity's stored dialog and ends the activity when the positive button is
 * pressed.
 */
package pt.beware.surveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.greenrobot.event.EventBus;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.misc.LoadingDialog;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

public class SurveysActivity extends Activity {

    private Survey survey;
    private SurveyConfig config;

    private ScrollView survey_scroll;
    private LinearLayout survey_content;
    private RelativeLayout survey_layout;
    private Button submit_bt;
    private ProgressBar progress;

    private Dialog dialog;
    private LoadingDialog diag;
    private AlertDialog.Builder builder;

    private int surveyitem_id;
    private int RADIO_POSITION = 1;
    private int RADIO_VALUE = 2;
    private int num_spinners = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Utils.print("Creating activity");

        // getExtras returns null when the intent carries no extras, which throws here; an absent
        // "surveyitemid" key gives 0.
        surveyitem_id = getIntent().getExtras().getInt("surveyitemid");
        config = SurveysManager.getConfig();
        setContentView(R.layout.activity_surveys_2);
        EventBus.getDefault().register(this);


    }

    private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Any other button does nothing and leaves the activity open.
            if (which == DialogInterface.BUTTON_POSITIVE) {

                if (dialog != null) SurveysActivity.this.dialog.dismiss();
                // finish runs whether or not a dialog was dismissed.
                SurveysActivity.this.finish();

            }

        }

    };

}

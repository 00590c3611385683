/*
 * Fragment that shows a survey's opening screen, with the survey name as title and its message as
 * description. Each text takes its colour, size and weight from the shared SurveyConfig, inside a
 * border painted with the colour given at construction. The survey comes from the host activity,
 * which must be a SurveysActivity2. The colour survives recreation through saved instance state
 * under the key "colourId".
 */
package pt.beware.surveys;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

public class SurveyIntro extends Fragment {

    private Survey survey;
    private SurveyConfig config;
    private TextView title,description;
    private int colourId;

    public SurveyIntro(){

    }

    /**
     * The background colour given here is kept in this instance and its saved state. The no-arg
     * constructor leaves colourId at 0 until onCreate reads it from a saved state (a rotation).
     */
    public SurveyIntro(int colourId){
        this.colourId = colourId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, the value set by the constructor is kept.
        if (savedInstanceState != null) colourId = savedInstanceState.getInt("colourId");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("colourId", colourId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.survey_intro, container, false);
        // The cast throws ClassCastException if this fragment is hosted by any other activity.
        survey = ((SurveysActivity2) getActivity()).getSurvey();
        config = SurveysManager.getConfig();

        title = (TextView) rootView.findViewById(R.id.title);
        description = (TextView) rootView.findViewById(R.id.description);

        title.setText(survey.getName());
        // Color.parseColor throws IllegalArgumentException when the configured string is not a
        // colour it recognises.
        title.setTextColor(Color.parseColor(config.getSurveyTitleConfig().getColor()));
        title.setTextSize(config.getSurveyTitleConfig().getSize());
        // A null typeface keeps the default family and only applies the bold or normal style.
        title.setTypeface(null, (config.getSurveyTitleConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));

        description.setTextColor(Color.parseColor(config.getSurveyMessageConfig().getColor()));
        description.setTextSize(config.getSurveyMessageConfig().getSize());
        description.setTypeface(null,(config.getSurveyMessageConfig().isBold() ? Typeface.BOLD : Typeface.NORMAL));

        Utils.print("Description: " + survey.getMessage());
        description.setText(survey.getMessage());


        // colourId is used as a packed ARGB colour, not a resource id, so the default 0 paints a
        // transparent border.
        rootView.findViewById(R.id.group_border).setBackgroundColor(colourId);
        return rootView;
    }


}

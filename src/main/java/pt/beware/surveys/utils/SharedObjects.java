package pt.beware.surveys.utils;

import pt.beware.surveys.domain.Survey;

/**
 * Keeps the survey being answered in memory while its activity is recreated.
 */
public class SharedObjects {

    private static SharedObjects instance;

    private Survey survey;

    public static synchronized SharedObjects getInstance() {
        if (instance == null) {
            instance = new SharedObjects();
        }
        return instance;
    }

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }
}

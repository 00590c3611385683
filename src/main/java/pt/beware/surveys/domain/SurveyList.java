package pt.beware.surveys.domain;

import java.util.List;

/**
 * Gson form of a survey list reply: {"surveys": [ ...SurveyItem... ]}.
 */
public class SurveyList {

    private List<SurveyItem> surveys;

    public List<SurveyItem> getSurveys() {
        return surveys;
    }
}

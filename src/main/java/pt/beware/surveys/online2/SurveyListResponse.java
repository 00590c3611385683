package pt.beware.surveys.online2;

import java.util.List;

import pt.beware.surveys.domain.SurveyItem;

/**
 * Gson form of the survey list reply: {"surveys": [ ...SurveyItem... ]}.
 */
public class SurveyListResponse {

    private List<SurveyItem> surveys;

    public List<SurveyItem> getSurveys() {
        return surveys;
    }
}

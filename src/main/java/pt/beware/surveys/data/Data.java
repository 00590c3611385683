/*
 * Holds one process-wide Data object, set up by init, that forwards every persistence call to a
 * single Database helper built from the given Context. Callers reach it through getInstance, so
 * init must run before any call; until then getInstance returns null. Each method passes its
 * arguments to the helper method of the same or similar name and returns its result unchanged. All
 * rules about queries, empty results and errors therefore live in Database.
 */
package pt.beware.surveys.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.domain.Value;

public class Data {

    /**
     * Shared instance, replaced each time init runs; references obtained earlier keep pointing at
     * the old object and its helper.
     */
    private static Data instance;
    private Database helper;

    /**
     * Returns null until init has been called at least once.
     */
    public static Data getInstance() {
        return instance;
    }

    /**
     * Builds a new Data and a new Database helper on every call rather than reusing the existing
     * ones.
     */
    public static void init(Context ctx) {
        instance = new Data(ctx);
    }

    /**
     * Public, so extra instances with their own helper can be made outside init; those are not
     * reachable through getInstance.
     */
    public Data(Context context) {
        helper = new Database(context);
    }

    private Database getHelper() {
        return helper;
    }

    /**
     * Empties the value, answer, question, group, survey, survey item and block tables; stored URL
     * responses are kept.
     */
    public void cleanDatabase() {
        getHelper().cleanDatabase();
    }

    /**
     * Keeps survey items, blocked surveys and URL responses, and empties the other five tables.
     */
    public void cleanAllExceptSurveyItems() {
        getHelper().cleanAllExceptSurveyItems();
    }

    // **************************************** Metodos Genericos Para Todas as Entidades **************************************** //
    public int createValue(Value value) { return getHelper().createValue(value); }
    public void updateValue(Value value) { getHelper().updateValue(value); }
    public void deleteValue(Value value) { getHelper().deleteValue(value); }
    /**
     * Looks a Value up by its primary key, whereas refreshValue reloads the fields of an object
     * the caller already holds.
     */
    public Value getValue(int id) { return getHelper().getValue(id); }
    public void refreshValue(Value value) { getHelper().refreshValue(value); }

    /**
     * As with createValue, the create methods return the DAO's count of inserted rows, not a
     * generated id.
     */
    public int createAnswer(Answer answer) { return getHelper().createAnswer(answer); }
    public void updateAnswer(Answer answer) { getHelper().updateAnswer(answer); }
    public void deleteAnswer(Answer answer) { getHelper().deleteAnswer(answer); }

    public int createQuestion(Question question) { return getHelper().createQuestion(question); }
    public void updateQuestion(Question question) { getHelper().updateQuestion(question); }
    public void deleteQuestion(Question question) { getHelper().deleteQuestion(question); }

    public int createGroup(Group group) { return getHelper().createGroup(group); }
    public void updateGroup(Group group) { getHelper().updateGroup(group); }
    public void deleteGroup(Group group) { getHelper().deleteGroup(group); }

    public int createSurvey(Survey survey) { return getHelper().createSurvey(survey); }
    public void updateSurvey(Survey survey) { getHelper().updateSurvey(survey); }
    public void deleteSurvey(Survey survey) { getHelper().deleteSurvey(survey); }
    public List<Survey> getAllSurveys() { return getHelper().getAllSurveys(); }
    public void deleteAllSurveys() { getHelper().deleteAllSurveys(); }

    public List<SurveyItem> getAllSurveyItems() { return getHelper().getAllSurveyItems(); }
    /**
     * Only items whose completed column is false.
     */
    public List<SurveyItem> getAllValidSurveyItems() { return getHelper().getAllValidSurveyItems(); }
    /**
     * getSurveyItem matches the "id" column, while getSurveyItemByInternalID below uses the DAO's
     * primary key lookup.
     */
    public SurveyItem getSurveyItem(int id) { return getHelper().getSurveyItem(id); }
    public SurveyItem getSurveyItemByInternalID(int id) { return getHelper().getSurveyItemByInternalID(id); }
    public boolean hasSurveyItem(SurveyItem item) { return getHelper().hasSurveyItem(item); }
    /**
     * Inserts the item, or updates the row if one with the same id already exists.
     */
    public void createSurveyItem(SurveyItem item) {getHelper().createSurveyItem(item);}
    public void updateSurveyItem(SurveyItem item) {getHelper().updateSurveyItem(item);}
    public void deleteSurveyItem(SurveyItem item) {getHelper().deleteSurveyItem(item);}
    public Survey getSurveyByInternalID(int surveyID) {
        return getHelper().getSurveyByInternalID(surveyID);
    }
    /**
     * range is matched against the items' type column; the three flags add the filters described
     * in Database.getSurveyItems.
     */
    public ArrayList<SurveyItem> getSurveyItems(int range, boolean excludeCompleted, boolean excludeDisabledNotifications, boolean excludeItemsSeenToday) {
        return getHelper().getSurveyItems(range, excludeCompleted, excludeDisabledNotifications, excludeItemsSeenToday);
    }
    public Survey getSurveyBySurveyItemID(int surveyItemID) {
        return getHelper().getSurveyBySurveyItemID(surveyItemID);
    }
    /**
     * Matches the surveyID column, whereas getSurveyByInternalID looks up the primary key.
     */
    public Survey getSurveyByID(int surveyID) {
        return getHelper().getSurveyByID(surveyID);
    }
    public void createURLResponse(UrlResponse response) {getHelper().createURLResponse(response);}
    public void deleteURLResponse(UrlResponse response) {getHelper().deleteURLResponse(response);}
    public ArrayList<UrlResponse> getURLResponses() { return getHelper().getURLResponses(); }
    public BlockedSurvey getBlockedSurvey(int surveyID) { return getHelper().getBlockedSurvey(surveyID); }
    public void saveBlockedSurvey(BlockedSurvey details) { getHelper().saveBlockedSurvey(details); }
    public void deleteBlockedSurvey(BlockedSurvey details) { getHelper().deleteBlockedSurvey(details); }
    /**
     * True whenever any block row exists for the survey, whatever its flags or age.
     */
    public boolean isSurveyBlocked(int surveyID) { return getHelper().isSurveyBlocked(surveyID); }
    /**
     * Reads the completed flag of the block record, not of the survey item; false when the survey
     * has no block row.
     */
    public boolean isSurveyCompleted(int surveyID) { return getHelper().isCompleted(surveyID); }
    public boolean isBlockedForever(int surveyID) { return getHelper().isBlockedForever(surveyID); }
    /**
     * isSurveyBlocked keeps reporting stale temporary blocks as blocked until this has run.
     */
    public void recalculateBlockedSurveys() { getHelper().recalculateBlockedSurveys(); }

    /**
     * Clears every stored answer value in place rather than deleting rows.
     */
    public void resetValues() { getHelper().resetValues(); }
    public void deleteAllSurveyItems() { getHelper().deleteAllSurveyItems(); }
}

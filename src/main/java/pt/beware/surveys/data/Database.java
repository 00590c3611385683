/*
 * Maps the survey domain types to SQLite tables through ORMLite and offers create, read, update
 * and delete calls on them for the Data facade. One lazily created DAO per entity is cached in a
 * field and cleared on close, so every query goes through the matching getter. Tables are built in
 * onCreate, and any schema version change drops and rebuilds all of them. Lookups that can match
 * several rows return the first match or null. Most DAO failures surface as runtime exceptions,
 * while the table-clearing methods, item filtering and block recalculation catch errors and print
 * them.
 */
package pt.beware.surveys.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.domain.Value;
import pt.beware.surveys.utils.Utils;

public class Database extends OrmLiteSqliteOpenHelper {
    /**
     * Name and version handed to the Android open helper; raising the version makes existing
     * installs run onUpgrade, which wipes all stored data.
     */
    public static String DATABASE_NAME = "surveys";
    public static int DATABASE_VERSION = 2;

    /**
     * DAO caches, filled on first use by the getters below and reset to null in close.
     */
    private RuntimeExceptionDao<Value, Integer> valueDao = null;
    private RuntimeExceptionDao<Answer, Integer> answerDao = null;
    private RuntimeExceptionDao<Question, Integer> questionDao = null;
    private RuntimeExceptionDao<Group, Integer> groupDao = null;
    private RuntimeExceptionDao<Survey, Integer> surveyDao = null;
    private RuntimeExceptionDao<SurveyItem, Integer> surveyItemDao = null;
    /**
     * Pending URL responses live in their own table, which neither clean method empties.
     */
    private RuntimeExceptionDao<UrlResponse, Integer> responseDao = null;
    private RuntimeExceptionDao<BlockedSurvey, Integer> blockedDao = null;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source) {
        try {
            Log.i(Database.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, Value.class);
            TableUtils.createTable(connectionSource, Answer.class);
            TableUtils.createTable(connectionSource, Question.class);
            TableUtils.createTable(connectionSource, Group.class);
            TableUtils.createTable(connectionSource, Survey.class);
            TableUtils.createTable(connectionSource, SurveyItem.class);
            TableUtils.createTableIfNotExists(connectionSource, UrlResponse.class);
            TableUtils.createTableIfNotExists(connectionSource, BlockedSurvey.class);
        } catch (SQLException e) {
            Log.e(Database.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(Database.class.getName(), "onUpgrade");
            TableUtils.dropTable(connectionSource, Value.class, true);
            TableUtils.dropTable(connectionSource, Answer.class, true);
            TableUtils.dropTable(connectionSource, Question.class, true);
            TableUtils.dropTable(connectionSource, Group.class, true);
            TableUtils.dropTable(connectionSource, Survey.class, true);
            TableUtils.dropTable(connectionSource, SurveyItem.class, true);
            TableUtils.dropTable(connectionSource, UrlResponse.class, true);
            TableUtils.dropTable(connectionSource, BlockedSurvey.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(Database.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        super.close();
        valueDao = null;
        answerDao = null;
        questionDao = null;
        groupDao = null;
        surveyDao = null;
        surveyItemDao = null;
        responseDao = null;
        blockedDao = null;
    }

    /**
     * Tables are cleared one after another and SQL errors are only printed, so a failure partway
     * leaves earlier tables empty and later ones untouched.
     */
    public void cleanDatabase() {
        try {
            Utils.print("Clearing database");

            TableUtils.clearTable(getConnectionSource(), Value.class);
            TableUtils.clearTable(getConnectionSource(), Answer.class);
            TableUtils.clearTable(getConnectionSource(), Question.class);
            TableUtils.clearTable(getConnectionSource(), Group.class);
            TableUtils.clearTable(getConnectionSource(), Survey.class);
            TableUtils.clearTable(getConnectionSource(), SurveyItem.class);
            TableUtils.clearTable(getConnectionSource(), BlockedSurvey.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears values, answers, questions, groups and surveys, leaving survey items, blocks and URL
     * responses; errors are printed, not thrown.
     */
    public void cleanAllExceptSurveyItems() {
        try {
            TableUtils.clearTable(getConnectionSource(), Value.class);
            TableUtils.clearTable(getConnectionSource(), Answer.class);
            TableUtils.clearTable(getConnectionSource(), Question.class);
            TableUtils.clearTable(getConnectionSource(), Group.class);
            TableUtils.clearTable(getConnectionSource(), Survey.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call asks the helper for the DAO, and later calls reuse it until close resets the
     * field; the getters below follow the same pattern.
     */
    private RuntimeExceptionDao<Value, Integer> getValueDao() {
        if(valueDao == null) {
            valueDao = getRuntimeExceptionDao(Value.class);
        }
        return valueDao;
    }

    private RuntimeExceptionDao<Answer, Integer> getAnswerDao() {
        if(answerDao == null) {
            answerDao = getRuntimeExceptionDao(Answer.class);
        }
        return answerDao;
    }

    private RuntimeExceptionDao<Question, Integer> getQuestionDao() {
        if(questionDao == null) {
            questionDao = getRuntimeExceptionDao(Question.class);
        }
        return questionDao;
    }

    private RuntimeExceptionDao<Group, Integer> getGroupDao() {
        if(groupDao == null) {
            groupDao = getRuntimeExceptionDao(Group.class);
        }
        return groupDao;
    }

    private RuntimeExceptionDao<Survey, Integer> getSurveyDao() {
        if(surveyDao == null) {
            surveyDao = getRuntimeExceptionDao(Survey.class);
        }
        return surveyDao;
    }

    private RuntimeExceptionDao<SurveyItem, Integer> getSurveyItemDao() {
        if(surveyItemDao == null) {
            surveyItemDao = getRuntimeExceptionDao(SurveyItem.class);
        }
        return surveyItemDao;
    }

    private RuntimeExceptionDao<UrlResponse, Integer> getResponseDao() {
        if(responseDao == null) {
            responseDao = getRuntimeExceptionDao(UrlResponse.class);
        }
        return responseDao;
    }

    /**
     * Same cached pattern, for the block records read by the blocked-survey checks further down.
     */
    private RuntimeExceptionDao<BlockedSurvey, Integer> getBlockedSurveysDao() {
        if(blockedDao == null) {
            blockedDao = getRuntimeExceptionDao(BlockedSurvey.class);
        }
        return blockedDao;
    }

    /**
     * Returns the number of rows the DAO reports as inserted, not the generated key.
     */
    public int createSurvey(Survey survey) {
        RuntimeExceptionDao<Survey, Integer> dao = getSurveyDao();
        return dao.create(survey);
    }

    public void updateSurvey(Survey survey) {
        RuntimeExceptionDao<Survey, Integer> dao = getSurveyDao();
        dao.update(survey);
    }

    public void deleteSurvey(Survey survey) {
        RuntimeExceptionDao<Survey, Integer> dao = getSurveyDao();
        dao.delete(survey);
    }

    public void deleteAllSurveys() {
        // Each survey is loaded and removed through its own delete method, one row at a time,
        // rather than by a bulk delete.
        List<Survey> surveys = getSurveyDao().queryForAll();
        if (surveys != null) {
            for (Survey survey : surveys) {
                survey.delete();
            }
        }
    }

    /**
     * Primary key lookup; the DAO returns null when no row matches.
     */
    public Value getValue(int id) {
        return getValueDao().queryForId(id);
    }

    /**
     * Reloads the given object's fields from the row with the same id.
     */
    public void refreshValue(Value value) {
        getValueDao().refresh(value);
    }

    public int createAnswer(Answer answer) {
        RuntimeExceptionDao<Answer, Integer> dao = getAnswerDao();
        return dao.create(answer);
    }

    public void updateAnswer(Answer answer) {
        RuntimeExceptionDao<Answer, Integer> dao = getAnswerDao();
        dao.update(answer);
    }

    public void deleteAnswer(Answer answer) {
        RuntimeExceptionDao<Answer, Integer> dao = getAnswerDao();
        dao.delete(answer);
    }

    public int createQuestion(Question question) {
        RuntimeExceptionDao<Question, Integer> dao = getQuestionDao();
        return dao.create(question);
    }

    public void updateQuestion(Question question) {
        RuntimeExceptionDao<Question, Integer> dao = getQuestionDao();
        dao.update(question);
    }

    public void deleteQuestion(Question question) {
        RuntimeExceptionDao<Question, Integer> dao = getQuestionDao();
        dao.delete(question);
    }

    public int createGroup(Group group) {
        RuntimeExceptionDao<Group, Integer> dao = getGroupDao();
        return dao.create(group);
    }

    public void updateGroup(Group group) {
        RuntimeExceptionDao<Group, Integer> dao = getGroupDao();
        dao.update(group);
    }

    public void deleteGroup(Group group) {
        RuntimeExceptionDao<Group, Integer> dao = getGroupDao();
        dao.delete(group);
    }

    public int createValue(Value value) {
        RuntimeExceptionDao<Value, Integer> dao = getValueDao();
        return dao.create(value);
    }

    public void updateValue(Value value) {
        RuntimeExceptionDao<Value, Integer> dao = getValueDao();
        dao.update(value);
    }

    public void deleteValue(Value value) {
        RuntimeExceptionDao<Value, Integer> dao = getValueDao();
        dao.delete(value);
    }

    public List<Survey> getAllSurveys() {
        RuntimeExceptionDao<Survey, Integer> dao = getSurveyDao();
        return dao.queryForAll();
    }

    public List<SurveyItem> getAllSurveyItems() {
        RuntimeExceptionDao<SurveyItem, Integer> dao = getSurveyItemDao();
        return dao.queryForAll();
    }

    /**
     * Items whose completed column is false, in whatever order the DAO returns them.
     */
    public List<SurveyItem> getAllValidSurveyItems() {
        RuntimeExceptionDao<SurveyItem, Integer> dao = getSurveyItemDao();
        return dao.queryForEq("completed", false);
    }

    public SurveyItem getSurveyItem(int id) {
        RuntimeExceptionDao<SurveyItem, Integer> dao = getSurveyItemDao();
        // Matches the column named "id"; the first of any matches is returned, or null when there
        // are none.
        List<SurveyItem> items = dao.queryForEq("id", id);
        if (items != null && items.size() > 0) {
            return items.get(0);
        }

        return null;
    }

    /**
     * Looks the item up through the DAO's primary key.
     */
    public SurveyItem getSurveyItemByInternalID(int id) {
        RuntimeExceptionDao<SurveyItem, Integer> dao = getSurveyItemDao();
        return dao.queryForId(id);
    }

    public boolean hasSurveyItem(SurveyItem item) {
        // Needs a non-null item; existence is judged by the "id" column, as in getSurveyItem.
        return getSurveyItem(item.getId()) != null;
    }

    public void createSurveyItem(SurveyItem item) {
        RuntimeExceptionDao<SurveyItem, Integer> dao = getSurveyItemDao();
        // createOrUpdate inserts when no row has this item's id and updates that row otherwise, so
        // saving the same item twice does not add a second row.
        dao.createOrUpdate(item);
    }

    public void updateSurveyItem(SurveyItem item) {
        RuntimeExceptionDao<SurveyItem, Integer> dao = getSurveyItemDao();
        // Updates the row with the same id; an item with no stored row is not inserted.
        dao.update(item);
    }

    public void deleteSurveyItem(SurveyItem item) {
        RuntimeExceptionDao<SurveyItem, Integer> dao = getSurveyItemDao();
        dao.delete(item);
    }

    public Survey getSurveyByInternalID(int surveyID) {
        RuntimeExceptionDao<Survey, Integer> dao = getSurveyDao();
        return dao.queryForId(surveyID);
    }

    public Survey getSurveyByID(int surveyID) {
        RuntimeExceptionDao<Survey, Integer> dao = getSurveyDao();
        // surveyID is a column separate from the primary key used by getSurveyByInternalID; when
        // several rows share it, the first one returned wins.
        List<Survey> surveys = dao.queryForEq("surveyID", surveyID);

        if (surveys != null && surveys.size() > 0) {
            return surveys.get(0);
        }

        return null;
    }

    /**
     * Filters items by type, completion and notification setting in SQL, then optionally by
     * last-seen time in memory. An SQL error leaves the empty list created at the start, so
     * callers get no items rather than an exception.
     */
    public ArrayList<SurveyItem> getSurveyItems(int range, boolean excludeCompleted, boolean excludeDisabledNotifications, boolean excludeItemsSeenToday) {
        ArrayList<SurveyItem> items = new ArrayList<>();
        RuntimeExceptionDao<SurveyItem, Integer> dao = getSurveyItemDao();
        QueryBuilder<SurveyItem, Integer> qb = dao.queryBuilder();

        try {
            // Every returned item must have type equal to range; the optional filters below are
            // chained onto this condition with and.
            Where<SurveyItem, Integer> where = qb.where().eq("type", range).and().eq("type", range);
            if (excludeCompleted){
                where = where.and().eq("completed", false);
            }

            if (excludeDisabledNotifications) {
                where = where.and().eq("dontBother", false);
            }
            items = (ArrayList<SurveyItem>) where.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Runs after the query, so each returned item's lastSeen is compared with the current
        // time.
        if (excludeItemsSeenToday) {
            ArrayList<SurveyItem> itemsNotSeenToday = new ArrayList<>();
            if (items != null) {
                for (SurveyItem item : items) {
                    if (item.getLastSeen() != null) {
                        // Hours since the item was last seen, as a fraction. An item seen 30 hours
                        // ago gives 30.0 and is kept, while one seen 5 hours ago gives 5.0 and is
                        // dropped. The window is a rolling 24 hours, not a calendar day.
                        double hours = ((double) Calendar.getInstance().getTimeInMillis() - item.getLastSeen().getTimeInMillis()) / (1000 * 60 * 60);
                        if (hours >= 24) {
                            itemsNotSeenToday.add(item);
                        }
                    } else {
                        // Items that have never been seen are always kept.
                        itemsNotSeenToday.add(item);
                    }
                }
            }

            return itemsNotSeenToday;
        }

        return items;
    }

    public Survey getSurveyBySurveyItemID(int surveyItemID) {
        RuntimeExceptionDao<Survey, Integer> dao = getSurveyDao();
        // First survey whose surveyItemID column equals the argument, or null.
        List<Survey> surveys = dao.queryForEq("surveyItemID", surveyItemID);

        if (surveys != null && surveys.size() > 0) {
            return surveys.get(0);
        }

        return null;
    }

    public void createURLResponse(UrlResponse response) {
        RuntimeExceptionDao<UrlResponse, Integer> dao = getResponseDao();
        dao.create(response);
    }

    public void deleteURLResponse(UrlResponse response) {
        RuntimeExceptionDao<UrlResponse, Integer> dao = getResponseDao();
        dao.delete(response);
    }

    public ArrayList<UrlResponse> getURLResponses() {
        RuntimeExceptionDao<UrlResponse, Integer> dao = getResponseDao();
        // Returns every stored response, with no ordering applied.
        return (ArrayList<UrlResponse>) dao.queryForAll();
    }

    /**
     * Keeps the rows but resets each value to -1, an empty string and false, saving each through
     * its own update call; with no values nothing happens.
     */
    public void resetValues() {
        ArrayList<Value> values = (ArrayList<Value>) getValueDao().queryForAll();
        if (values != null && values.size() > 0) {
            for (Value value : values) {
                value.setIntValue(-1);
                value.setStringAnswer("");
                value.setBoolAnswer(false);
                value.update();
            }
        }
    }

    public void deleteAllSurveyItems() {
        // Deletes item by item through each entity's delete method; an empty table leaves nothing
        // to do.
        ArrayList<SurveyItem> items = (ArrayList<SurveyItem>) getAllSurveyItems();
        for (SurveyItem item : items) {
            item.delete();
        }
    }

    /**
     * Checks for a block row with the given object's surveyID; the object itself need not be
     * stored.
     */
    private boolean existsBlockedSurvey(BlockedSurvey details) {
        RuntimeExceptionDao<BlockedSurvey, Integer> dao = getBlockedSurveysDao();
        List<BlockedSurvey> blocks = dao.queryForEq("surveyID", details.getSurveyID());
        return blocks != null && blocks.size() > 0;
    }

    /**
     * Only the first block row for the survey is read; no row means false.
     */
    public boolean isCompleted(int surveyID) {
        RuntimeExceptionDao<BlockedSurvey, Integer> dao = getBlockedSurveysDao();
        List<BlockedSurvey> blocks = dao.queryForEq("surveyID", surveyID);
        return ((blocks != null) && (blocks.size() > 0) && (blocks.get(0).isCompleted()));
    }

    /**
     * Same first-row rule as isCompleted, reading the permanent block flag instead.
     */
    public boolean isBlockedForever(int surveyID) {
        RuntimeExceptionDao<BlockedSurvey, Integer> dao = getBlockedSurveysDao();
        List<BlockedSurvey> blocks = dao.queryForEq("surveyID", surveyID);
        return ((blocks != null) && (blocks.size() > 0) && (blocks.get(0).isBlockedForever()));
    }

    /**
     * True when at least one block row has this surveyID, regardless of its flags or age.
     */
    private boolean existsBlockedSurvey(int surveyID) {
        RuntimeExceptionDao<BlockedSurvey, Integer> dao = getBlockedSurveysDao();
        List<BlockedSurvey> blocks = dao.queryForEq("surveyID", surveyID);
        return blocks != null && blocks.size() > 0;
    }

    /**
     * First block row for the survey, or null when it has none.
     */
    public BlockedSurvey getBlockedSurvey(int surveyID) {
        RuntimeExceptionDao<BlockedSurvey, Integer> dao = getBlockedSurveysDao();
        List<BlockedSurvey> blocks = dao.queryForEq("surveyID", surveyID);

        if (blocks != null && blocks.size() > 0) {
            return blocks.get(0);
        }

        return null;
    }

    public void saveBlockedSurvey(BlockedSurvey details) {
        // Inserts the block, or updates the row with the same id.
        getBlockedSurveysDao().createOrUpdate(details);
    }

    public void deleteBlockedSurvey(BlockedSurvey details) {
        getBlockedSurveysDao().delete(details);
    }

    /**
     * Any block row counts, so a temporary block older than a day still reads as blocked until
     * recalculateBlockedSurveys removes it.
     */
    public boolean isSurveyBlocked(int surveyID) {
        return existsBlockedSurvey(surveyID);
    }

    /**
     * Deletes temporary blocks that have lasted at least a full day and skips permanent ones. If
     * loading fails, the error is printed and nothing is removed.
     */
    public void recalculateBlockedSurveys() {
        ArrayList<BlockedSurvey> details;
        try {
            details = (ArrayList<BlockedSurvey>) getBlockedSurveysDao().queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
            details = new ArrayList<>();
        }

        if (details != null) {
            for (BlockedSurvey detail : details) {
                if (detail.isBlockedForever()) {
                    continue;
                }

                // A block made 26 hours ago gives 1 and its row is deleted; one made 23 hours ago
                // gives 0 and stays.
                int diff = differenceInDays(detail.getDateBlocked(), Calendar.getInstance());
                if (diff >= 1) {
                    detail.delete();
                }
            }
        }
    }

    /**
     * Whole days between two instants, regardless of which comes first. The absolute gap in
     * milliseconds is divided by 86,400,000 with integer division, so 47 hours gives 1 and 49
     * hours gives 2.
     */
    private int differenceInDays(Calendar c1, Calendar c2) {
        long inMilliseconds = Math.abs(c1.getTimeInMillis() - c2.getTimeInMillis());
        return (int) Math.floor(inMilliseconds / (1000 * 60 * 60 * 24));
    }
}

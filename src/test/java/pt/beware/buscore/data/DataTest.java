/*
 * Checks the local SQLite database that Data manages: which tables the first start creates, and
 * how favourites are stored, matched and removed. A further test lowers the stored schema version
 * and re-runs Data.init, to show that favourites survive the upgrade while other tables are reset.
 * Each test begins with Data.init, and reads the file directly by its database name when it needs
 * the raw schema.
 */
package pt.beware.buscore.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The first start's database, and favourites stored, found and removed as the screens call Data. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Before
    public void setUp() {
        // Runs before each test, so Data.getInstance in the test refers to a freshly initialised
        // Data.
        Data.init();
    }

    @Test
    public void firstStartCreatesEveryTable() {
        // The call makes Data open its database, so the file exists before it is opened read-only
        // below.
        Data.getInstance().getAllFavorites();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("myinfo2").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0).toLowerCase());
        }
        db.close();
        for (String t : new String[]{"stop", "line", "stopline", "operatorzones", "distrito", "concelho", "freguesia",
                "buscoreconfigs", "versions", "favorite", "appinformations", "infofirstmenu", "infosecondmenu",
                "operator", "cic", "versionsupdate", "myinfocontact", "myinfocontactitem", "bnotification"}) {
            assertTrue("table " + t + " in " + tables, tables.contains(t));
        }
    }

    @Test
    public void favouritesOfEachKindAreStoredFoundAndRemoved() {
        Data data = Data.getInstance();
        // SearchResultsActivity: an origin/destination pair, and a pair with a line
        data.createFavorite(3, 7);
        data.createFavorite(4, 8, "12A");
        // LineActivity: a line
        data.createFavorite("12A");

        // Pairs are ordered: (3, 7) is a favourite but (7, 3), checked below, is not.
        assertTrue(data.isFavorite(3, 7));
        assertTrue(data.isFavorite(4, 8, "12A"));
        // A pair with a line matches only with that same line.
        assertFalse(data.isFavorite(4, 8, "13"));
        assertTrue(data.isFavorite("12A"));
        assertFalse(data.isFavorite(7, 3));
        // The pair, the pair with a line, and the line make three separate favourites.
        assertEquals(3, data.getAllFavorites().size());

        data.deleteFavorite(4, 8, "12A");
        assertFalse(data.isFavorite(4, 8, "12A"));
        assertTrue("the line stays a favourite", data.isFavorite("12A"));
        data.deleteFavorite("12A");
        data.deleteFavorite(3, 7);
        assertEquals(0, data.getAllFavorites().size());
    }

    @Test
    public void favouritesOutliveADatabaseUpgrade() {
        Data.getInstance().createFavorite(3, 7);
        Data.getInstance().createFavorite("12A");
        Data.getInstance().createDefaultNotification();
        // the database as an older version of the app left it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("myinfo2").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // One version lower, the file looks like the database an older install left, so the next
        // open takes the upgrade path.
        db.setVersion(db.getVersion() - 1);
        db.close();

        Data.init();
        assertTrue(Data.getInstance().isFavorite(3, 7));
        assertTrue(Data.getInstance().isFavorite("12A"));
        // The default notification made before the upgrade is gone after it.
        assertNull("the other tables are reset", Data.getInstance().getDefaultNotification());
    }
}

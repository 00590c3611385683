package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

import pt.beware.buscore.data.Data;

/**
 * ORMLite entity for the app's single configuration row (id BUS_CORE_CONFIGS_ID): when the data
 * was last updated and whether it is up to date.
 */
@DatabaseTable(tableName = BusCoreConfigs.TABLE_NAME)
public class BusCoreConfigs {

    public static final String TABLE_NAME = "BusCoreConfigs";
    public static final int BUS_CORE_CONFIGS_ID = 1;

    @DatabaseField(id = true)
    private int id = BUS_CORE_CONFIGS_ID;

    /**
     * Epoch milliseconds.
     */
    @DatabaseField
    private long lastUpdateDate;

    @DatabaseField
    private boolean updated;

    public BusCoreConfigs() {
    }

    public void setLastUpdateDate(Calendar lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate.getTimeInMillis();
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Creates the row; it is saved once, when it does not exist yet.
     */
    public void save() {
        Data.getInstance().createBusCoreConfigs(this);
    }
}

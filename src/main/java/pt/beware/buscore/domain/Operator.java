/*
 * Holds an operator's id, name and logo URL with plain accessors; save hands the object to Data's
 * saveOperator. Fill the id before calling save, because it is the key of the row.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.buscore.data.Data;

/**
 * ORMLite entity for a bus operator, keyed by the server's operator id, so saving it again
 * replaces the row.
 */
@DatabaseTable(tableName = Operator.TABLE_NAME)
public class Operator {

    public static final String TABLE_NAME = "Operator";
    public static final String OPERATOR_ID = "operatorId";
    public static final String OPERATOR_NAME = "operatorName";
    public static final String OPERATOR_LOGO_URL = "operatorLogoURL";

    /**
     * This is the key. The field is named operatorID, but its column is operatorId.
     */
    @DatabaseField(columnName = OPERATOR_ID, id = true)
    private int operatorID;

    @DatabaseField(columnName = OPERATOR_NAME)
    private String operatorName;

    @DatabaseField(columnName = OPERATOR_LOGO_URL)
    private String operatorLogoURL;

    public Operator() {
    }

    public int getOperatorID() {
        return operatorID;
    }

    public void setOperatorID(int operatorID) {
        this.operatorID = operatorID;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorLogoURL() {
        return operatorLogoURL;
    }

    public void setOperatorLogoURL(String operatorLogoURL) {
        this.operatorLogoURL = operatorLogoURL;
    }

    /**
     * Writes through the Data singleton, so the database behind it must be ready before this is
     * called.
     */
    public void save() {
        Data.getInstance().saveOperator(this);
    }
}

/*
 * Stores a user's saved route choice, a company line plus origin and destination zone ids, as an
 * ORMLite row, and renders it as a readable label. toString joins the line label and zone names
 * looked up through Data, and the string constants name the columns the fields map to.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.utils.Utils;

@DatabaseTable(tableName = "Favorite")
public class Favorite {

    public static String FAVORITE_ID = "id";
    public static String FAVORITE_ID_ORIG = "idOrig";
    public static String FAVORITE_ID_DEST = "idDest";
    public static String FAVORITE_LINE_COMPANY_ID = "idCompanyLine";
    public static String FAVORITE_IS_FAVORITE = "favorite";
    public static String CIC_ID = "cicID";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private boolean favorite;

    @DatabaseField
    private String idCompanyLine;

    @DatabaseField
    private int idOrig;

    @DatabaseField
    private int idDest;

    @DatabaseField
    private int cicID;


    /**
     * New favorites start not marked as favorite and with cicID -1, while both zone ids keep the
     * int default 0.
     */
    public Favorite() {
        setFavorite(false);
        setCicID(-1);
    }

    public void setIdCompanyLine(String idCompanyLine) {
        this.idCompanyLine = idCompanyLine;
    }

    public String getIdCompanyLine() {
        return idCompanyLine;
    }

    public void setOriginZoneId(int idOrig) {
        this.idOrig = idOrig;
    }

    public int getOriginZoneId() {
        return idOrig;
    }

    public void setDestinationZoneId(int idDest) {
        this.idDest = idDest;
    }

    public int getDestinationZoneId() {
        return idDest;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getCicID() {
        return cicID;
    }

    public void setCicID(int id) {
        this.cicID = id;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (getIdCompanyLine() != null && !getIdCompanyLine().equals("")) {
            sb.append(BusCore.getInstance().getResources().getString(R.string.main_favorites_line));
            sb.append(" ");
            sb.append(Utils.capitalizeFirstLetter(getIdCompanyLine()));
        }

        // A zone id of -1 or lower skips that zone, but 0 counts as set. The separator before the
        // origin is added only after line text, so line text, origin 2 and destination 5 give
        // "<label> <line> - <zone 2 name> - <zone 5 name>".
        if (getOriginZoneId() > -1) {

            if (!sb.toString().isEmpty()) {
                sb.append(" - ");
            }

            sb.append(Data.getInstance().getOperatorZoneByID(getOriginZoneId()).getName());
        }

        if (getDestinationZoneId() > -1) {
            sb.append(" - ");

            // getName is called on the looked-up zone, so each id that passes the check must
            // resolve to a stored zone.
            sb.append(Data.getInstance().getOperatorZoneByID(getDestinationZoneId()).getName());
        }

        return sb.toString();
    }

}

/*
 * Maps a table of information categories, each owning a lazily loaded collection of InfoFirstMenu
 * children, and hands itself to Data to be saved.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.services.serverresponse.AppInformationResponse;

@DatabaseTable
public class AppInformations {

    public static final String TABLE_NAME = "Informations";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String FIRST_MENUS = "firstMenus";

    @DatabaseField(columnName = ID, generatedId = true)
    private int id;

    @DatabaseField(columnName = NAME)
    private String name;

    @ForeignCollectionField(eager = false, columnName = FIRST_MENUS)
    private Collection<InfoFirstMenu> menus;


    public AppInformations() {
        /*reserved for ORMlite*/
    }

    /**
     * Copies only the category id from the server response; the name and the menus are left unset
     * here.
     */
    public AppInformations(AppInformationResponse.AppInfoCategory category) {
        super();

        this.id = category.getId();
    }

    /**
     * Returns a new list built from the lazy collection, so edits to the result do not change the
     * stored children.
     */
    public ArrayList<InfoFirstMenu> getMenus() {
        return new ArrayList<>(menus);
    }

    public void save() {
        Data.getInstance().saveInformations(this);
    }
}

/*
 * Models a first-level information menu that belongs to an AppInformations row and owns
 * second-level menus in several languages. getDisplayMenus picks the children whose language
 * matches the profile language, and save passes the menu to Data for creation.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

import pt.beware.buscore.data.Data;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.utils.Utils;

@DatabaseTable
public class InfoFirstMenu {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = false)
    private AppInformations parent;

    @DatabaseField
    private String title;

    /**
     * New menus start as EN until setLanguage is called.
     */
    @DatabaseField
    private String language = "EN";

    @ForeignCollectionField(eager = false)
    private Collection<InfoSecondMenu> menus;


    public ArrayList<InfoSecondMenu> getMenus() {
        return new ArrayList<>(menus);
    }

    /**
     * Upper-cases the profile language, keeps PT and maps anything else to EN, then filters the
     * children by exact match. A profile of "pt" keeps PT items and "fr" keeps EN items, while a
     * child tagged "en" in lower case would match neither.
     */
    public ArrayList<InfoSecondMenu> getDisplayMenus() {

        String configLang = Config.getProfile().getLang().toUpperCase();
        Utils.print("Config language: " + configLang);
        // any language other than Portuguese falls back to English
        if (!configLang.toUpperCase().equals("PT")) {
            configLang = "EN";
        }
        Utils.print("Required lang: " + configLang);

        ArrayList<InfoSecondMenu> result = new ArrayList<>();
        for (InfoSecondMenu ism : menus) {
            if (ism.getLanguage().equals(configLang)) {
                result.add(ism);
            }
        }

        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void save() {
        Data.getInstance().createInfoFirstMenu(this);
    }

    public AppInformations getParent() {
        return parent;
    }

    public void setParent(AppInformations parent) {
        this.parent = parent;
    }

}

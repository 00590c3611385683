package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.buscore.data.Data;

/**
 * ORMLite entity for an information page (second-level menu) in one language, with its HTML
 * content; InfoFirstMenu lists its pages through the parent column.
 */
@DatabaseTable
public class InfoSecondMenu {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = false)
    private InfoFirstMenu parent;

    @DatabaseField
    private String title;

    /**
     * Upper case, e.g. "PT" or "EN".
     */
    @DatabaseField
    private String language;

    @DatabaseField
    private String content;

    public InfoSecondMenu() {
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setParent(InfoFirstMenu parent) {
        this.parent = parent;
    }

    public void save() {
        Data.getInstance().createInfoSecondMenu(this);
    }
}

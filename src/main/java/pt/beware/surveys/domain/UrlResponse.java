package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.beware.surveys.data.Data;

/**
 * A survey answer waiting to be sent: the full submit URL, stored until SendAllSurveys gets a
 * reply for it and deletes it.
 */
@DatabaseTable(tableName = "UrlResponse")
public class UrlResponse {

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String url;

    public UrlResponse() {
    }

    public UrlResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void save() {
        Data.getInstance().createURLResponse(this);
    }

    public void delete() {
        Data.getInstance().deleteURLResponse(this);
    }
}

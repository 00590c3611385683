/*
 * Stores a contact group with a generated key and a title, and groups its stored items by contact
 * type. It is built from a network contact group, which supplies only the title. The items come
 * from the lazy collection that ORMLite fills for loaded rows, so getContacts reads the database
 * when called.
 */
package pt.beware.buscore.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import pt.beware.buscore.services.serverresponse.NetworkResponse;

/**
 * ORMLite entity for a contact group; its items point to it through MyINFOContactItem.parent.
 */
@DatabaseTable(tableName = MyINFOContact.TABLE_NAME)
public class MyINFOContact {

    public static final String TABLE_NAME = "MyINFOContact";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String ITEMS = "items";

    /**
     * An Integer, so it stays null until the row is created and the database assigns the key.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = TITLE)
    private String title;

    @ForeignCollectionField(columnName = ITEMS, eager = false)
    private Collection<MyINFOContactItem> items;

    public MyINFOContact() {
    }

    public MyINFOContact(NetworkResponse.ContactGroup group) {
        this.title = group.getName();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The stored items grouped by type, each group in stored order. Empty when this object was
     * not read from the database.
     */
    public HashMap<MyINFOContactItem.CONTACT_TYPE, ArrayList<MyINFOContactItem>> getContacts() {
        // Builds the map in one pass: the first item of a type creates its list and later ones
        // append to it. For example, items of types A, B, A give {A: [1st, 3rd], B: [2nd]}.
        HashMap<MyINFOContactItem.CONTACT_TYPE, ArrayList<MyINFOContactItem>> contacts = new HashMap<>();
        if (items != null) {
            for (MyINFOContactItem item : items) {
                ArrayList<MyINFOContactItem> list = contacts.get(item.getContactType());
                if (list == null) {
                    list = new ArrayList<>();
                    contacts.put(item.getContactType(), list);
                }
                list.add(item);
            }
        }
        return contacts;
    }
}

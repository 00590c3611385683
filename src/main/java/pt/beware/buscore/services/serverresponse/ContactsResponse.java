package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to GetContacts: contact groups, each holding its contacts inline, as in the network.
 */
@Root(name = "response", strict = false)
public class ContactsResponse {

    @ElementList(name = "ContactGroups", required = false)
    private List<ContactGroup> contactGroupList;

    public ContactsResponse() {
        super();
    }

    public List<ContactGroup> getContactGroupList() {
        return contactGroupList;
    }

    /**
     * A group without any Contacts element fails the whole call.
     */
    @Root(name = "ContactGroup", strict = false)
    public static class ContactGroup {

        @Attribute(name = "Name", required = false)
        private String name;
        @ElementList(inline = true, name = "Contacts", required = false)
        private List<ResponseObjects.Contact> contactList;

        public ContactGroup() {
            super();
        }

        public String getName() {
            return name;
        }

        public List<ResponseObjects.Contact> getContactList() {
            return contactList;
        }
    }
}

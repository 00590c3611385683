package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to GetVersions: the operators with their logos and the versions of the data sets. Both
 * lists must be present (they may be empty).
 */
@Root(name = "response", strict = false)
public class VersionsResponse {

    @ElementList(name = "Operators", required = false)
    private List<Operator> operatorList;
    @ElementList(name = "Versions", required = false)
    private List<Version> versionList;

    public VersionsResponse() {
        super();
    }

    public List<Operator> getOperatorList() {
        return operatorList;
    }

    public List<Version> getVersionList() {
        return versionList;
    }

    /**
     * LogoURL is an absolute URL of the operator's logo image.
     */
    @Root(name = "Operator", strict = false)
    public static class Operator {

        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "Name", required = false)
        private String name;
        @Attribute(name = "LogoURL", required = false)
        private String logoUrl;

        public Operator() {
            super();
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLogoUrl() {
            return logoUrl;
        }
    }

    /**
     * Entity is one of "Calendar", "Stops", "Schedules", "Categories", "Contacts" (case-sensitive).
     */
    @Root(name = "Version", strict = false)
    public static class Version {

        @Attribute(name = "Entity", required = false)
        private String entity;
        @Attribute(name = "VersionNumber", required = false)
        private int versionNumber;

        public Version() {
            super();
        }

        public String getEntity() {
            return entity;
        }

        public int getVersionNumber() {
            return versionNumber;
        }
    }
}

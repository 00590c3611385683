/*
 * Maps the XML answer listing CICs into plain objects through Simple XML: the response holds a
 * list of CIC, and each CIC holds a set of attributes plus a list of Version entries. With
 * strict=false the reader skips any element or attribute not mapped here. Every mapping is
 * optional, so absent values come back as null for strings and lists and 0 for ints.
 */
package pt.beware.buscore.services.serverresponse;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to GetCICs: the CICs of an operator, each with the versions of its data sets.
 */
@Root(name = "response", strict = false)
public class CICsResponse {

    /**
     * Null, not an empty list, when the CICs element is missing.
     */
    @ElementList(name = "CICs", required = false)
    private List<CIC> cicList;

    /**
     * Simple XML creates each object through a no-argument constructor and then fills the fields
     * by reflection, so these constructors must stay.
     */
    public CICsResponse() {
        super();
    }

    public List<CIC> getCicList() {
        return cicList;
    }

    /**
     * LogoURL is an absolute URL of the CIC's logo image. The Versions list must be present (it
     * may be empty).
     */
    @Root(name = "CIC", strict = false)
    public static class CIC {

        /**
         * An absent Id reads as 0, which cannot be told apart from a real id of 0.
         */
        @Attribute(name = "Id", required = false)
        private int id;
        @Attribute(name = "OperatorId", required = false)
        private int operatorId;
        @Attribute(name = "Name", required = false)
        private String name;
        @Attribute(name = "Code", required = false)
        private String code;
        @Attribute(name = "LogoURL", required = false)
        private String logoURL;
        @Attribute(name = "DescriptionPT", required = false)
        private String descriptionPT;
        @Attribute(name = "DescriptionEN", required = false)
        private String descriptionEN;
        @ElementList(name = "Versions", required = false)
        private List<Version> versionList;

        public CIC() {
            super();
        }

        public int getId() {
            return id;
        }

        public int getOperatorId() {
            return operatorId;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getLogoURL() {
            return logoURL;
        }

        public String getDescriptionPT() {
            return descriptionPT;
        }

        public String getDescriptionEN() {
            return descriptionEN;
        }

        public List<Version> getVersionList() {
            return versionList;
        }
    }

    /**
     * Entity is one of "Schedules", "Stops", "Contacts", "Categories", "CICs" (case-sensitive).
     */
    @Root(name = "Version", strict = false)
    public static class Version {

        @Attribute(name = "Entity", required = false)
        private String entity;
        /**
         * Read as an int, so a missing value gives 0 and a non-numeric one fails the parse.
         */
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

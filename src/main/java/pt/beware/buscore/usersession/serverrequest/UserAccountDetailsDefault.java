/*
 * Builds the nested object tree that GSON serializes as the details of a new user account. The
 * constructor takes flat values and wraps them into small inner objects, each carrying a RefCode
 * or similar field. The account status defaults to "CREATED", the profile to "PUBLIC" and the
 * profile type to "MOBILE_APP". The objects are never read back in Java, so their field names are
 * their only role: they become the JSON keys.
 */
package pt.beware.buscore.usersession.serverrequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a new instance of UserAccountDetailsDefault.
 * GSON compatible.
 *
 * This class can serialized by GSON using default pre-created data.
 */
public class UserAccountDetailsDefault {
    private String Name;
    private String Locality;
    private String FiscalNumber;
    private int MobilePhone;
    private String BirthDate;
    private UserOperator UserOperator;
    private RefUserAccountProfile refUserAccountProfile;
    private RefUserAccountStatus refUserAccountStatus;
    private List<Card> UserCards;
    private UserApplication UserApplication;
    private UserDevice UserDevice;

    /**
     * cardNumber is varargs, so passing no card numbers gives an empty UserCards list. Passing
     * "A", "B" gives two Card entries in that order.
     */
    public UserAccountDetailsDefault(String name, String location, String fiscalNumber, int phoneNumber, String birthDate, String operatorCode, String appCode, String deviceName, String macAddress, String notificationToken, String... cardNumber) {
        this.Name = name;
        this.Locality = location;
        this.FiscalNumber = fiscalNumber;
        this.MobilePhone = phoneNumber;
        this.BirthDate = birthDate;
        // The operator code, app code and device data are not stored as flat values but wrapped,
        // so the JSON shows them as nested objects such as UserOperator.RefCode.
        UserOperator = new UserOperator(operatorCode);
        refUserAccountProfile = new RefUserAccountProfile();
        refUserAccountStatus = new RefUserAccountStatus();
        UserCards = new ArrayList<Card>();
        for (String ucards : cardNumber) {
            UserCards.add(new Card(ucards));
        }
        UserApplication = new UserApplication(appCode);
        UserDevice = new UserDevice(deviceName, macAddress, notificationToken);
    }


    class UserApplication {
        String RefCode;

        public UserApplication(String appCode) {
            RefCode = appCode;
        }
    }

    class UserDevice {
        /**
         * No constructor or setter assigns ID or IDOperator, so they stay null.
         */
        private String ID = null;
        private String IDOperator = null;
        private String Name;
        private String MacAddress;
        private String RegistrationToken;
        public UserDevice(String name, String address, String registrationToken) {
            super();
            this.Name = name;
            this.MacAddress = address;
            this.RegistrationToken = registrationToken;
        }

    }

    class Card {
        String CardNumber;
        public Card(String cardnumber) {
            this.CardNumber = cardnumber;
        }
    }

    /**
     * The no-arg constructor, which is the one used above, sets RefCode to "CREATED".
     */
    class RefUserAccountStatus {

        private String REF_CODE = "CREATED";
        private String RefCode;

        public RefUserAccountStatus() {
            this.RefCode = REF_CODE;
        }

        public RefUserAccountStatus(String refcode) {
            this.RefCode = refcode;
        }
    }

    class RefUserAccountProfileType {

        private String REF_CODE = "MOBILE_APP";
        private String RefCode;

        public RefUserAccountProfileType() {
            this.RefCode = REF_CODE;
        }

        public RefUserAccountProfileType(String refCode) {
            this.RefCode = refCode;
        }

    }

    /**
     * RefCode is set to "PUBLIC" by its field initializer. The no-arg constructor attaches a
     * RefUserAccountProfileType that defaults to "MOBILE_APP".
     */
    class RefUserAccountProfile {

        private String REF_CODE = "PUBLIC";
        private String RefCode = REF_CODE;

        RefUserAccountProfileType refUserAccountProfileType;

        public RefUserAccountProfile() {
            refUserAccountProfileType = new RefUserAccountProfileType();
        }

        public RefUserAccountProfile(String refCode,
                                     RefUserAccountProfileType refUserAccountProfileType) {
            refUserAccountProfileType = new RefUserAccountProfileType();
        }

    }

    class UserOperator {

        private String RefCode;

        public UserOperator(String operator) {
            this.RefCode = operator;
        }
    }
}

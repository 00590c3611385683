/*
 * GSON fills this class from the user account JSON. It has no @SerializedName annotations, so each
 * field name must match its JSON key exactly, capitals included. User reads it through the
 * getters, copying the profile fields and rebuilding each Card.
 */
package pt.beware.buscore.usersession.serverresponse;

import java.util.List;

public class UserAccountResponse {
    private String IDUser;
    private String Name;
    private String Email;
    private String Locality;
    private String FiscalNumber;
    /**
     * As an int, MobilePhone cannot be null, so a reply without it reads as 0.
     */
    private int MobilePhone;
    private String BirthDate;
    /**
     * If the JSON has no UserCards key this stays null, and the User constructor then fails when
     * it loops over it.
     */
    private List<Card> UserCards;
    /**
     * IDSession and SessionToken have no getters, so User takes its session id and token as
     * separate constructor arguments instead.
     */
    private String IDSession;
    private String SessionToken;

    public String getIDUser() {
        return IDUser;
    }

    public String getName() {
        return Name;
    }

    public String getLocality() {
        return Locality;
    }

    public String getFiscalNumber() {
        return FiscalNumber;
    }

    public int getMobilePhone() {
        return MobilePhone;
    }

    public String getEmail() {
        return Email;
    }

    public String getBirthDate() {
        return BirthDate;
    }

    public List<Card> getUserCards() {
        return UserCards;
    }

    public class Card {
        private String CardNumber;
        private Profile Profile;

        public Profile getProfile() {
            return Profile;
        }

        public String getCardNumber() {
            return CardNumber;
        }

        /**
         * The Profile's RedCode and Name are passed straight into a new User.Card.Profile.
         */
        public class Profile{
            private String Name;
            private String RedCode;

            public String getRedCode() {
                return RedCode;
            }

            public String getName() {
                return Name;
            }
        }
    }
}

/*
 * Turns a parsed account response plus a session id and token into the app's own login result. The
 * constructor copies the profile fields and rebuilds each response card as a nested Card with its
 * own Profile. The session id and token come in as separate arguments, not from the response.
 * After construction, the setters let callers edit the profile fields and replace the card list in
 * place.
 */
package pt.beware.buscore.usersession;

import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.usersession.serverresponse.UserAccountResponse;

/**
 * Object representation of an User. Used to encapsulate Login result.
 */
public class User {
    /**
     * The email from the response is stored as username, and the locality is stored as address.
     */
    private String userId, username, name, birthDate, address, fiscalNumber;
    private int phoneNumber;
    private List<Card> userCards;
    private String userSessionId, userToken;

    /**
     * The response must have a non-null card list, because the for-each loop throws
     * NullPointerException on null; an empty list gives a User with no cards.
     */
    public User(UserAccountResponse response, String userSessionId, String userToken) {
        this.userId = response.getIDUser();
        this.username = response.getEmail();
        this.name = response.getName();
        this.birthDate = response.getBirthDate();
        this.address = response.getLocality();
        this.phoneNumber = response.getMobilePhone();
        this.fiscalNumber = response.getFiscalNumber();

        userCards = new ArrayList<>();
        // Each card is copied into a User.Card, so later changes to this list do not affect the
        // response object.
        for (UserAccountResponse.Card card : response.getUserCards()) {
            this.userCards.add(new Card(card));
        }

        this.userSessionId = userSessionId;
        this.userToken = userToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getAddress() {
        return address;
    }

    public int getPhoneNumber() {
        return phoneNumber;
    }

    public String getFiscalNumber() {
        return fiscalNumber;
    }

    /**
     * Returns the stored list itself, so callers that add or remove cards change this User
     * directly.
     */
    public List<Card> getUserCards() {
        return userCards;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhoneNumber(int phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setFiscalNumber(String fiscalNumber) {
        this.fiscalNumber = fiscalNumber;
    }

    public void setUserCards(List<Card> userCards) {
        this.userCards = userCards;
    }

    /**
     * Card is a non-static inner class, so each instance is tied to an enclosing User, and only
     * code in this package can call its constructor.
     */
    public class Card {
        private String cardNumber;
        private Profile profile;

        Card(UserAccountResponse.Card card) {
            this.cardNumber = card.getCardNumber();
            // Calls getProfile() twice on the response card, so a card without a profile throws
            // NullPointerException here.
            this.profile = new Profile(card.getProfile().getRedCode(), card.getProfile().getName());
        }

        public Profile getProfile() {
            return profile;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public void setProfile(Profile profile) {
            this.profile = profile;
        }

        public void setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
        }

        class Profile {
            private String RedCode;
            private String Name;

            public Profile(String RedCode, String Name) {
                this.RedCode = RedCode;
                this.Name = Name;
            }

            public String getRedCode() {
                return RedCode;
            }

            public String getName() {
                return Name;
            }
        }
    }
}

package lanvivel.commons.model.server;

/**
 * A clover ("invitee") of the user: the same relation record as a guardian nomination, with
 * isNominee 0. The getters below read the inherited fields under the names the invitee screens use.
 */
public class MyInviteesModel extends MyNomineeModel {

    public String getInviteeName() {
        return nomineeName;
    }

    public String getName() {
        return nomineeName;
    }

    public String getMobileNumber() {
        return nomineeMobileNumber;
    }

    public String getPhoneNumber() {
        return nomineeMobileNumber;
    }

    public Integer getNomineeId() {
        return id;
    }

    /**
     * The invitee's answer, compared with CloveCMNomineeAcceptStatus values.
     */
    public int getStatus() {
        return acceptStatus;
    }

    /**
     * The invitee's own user record, once the invitee has registered; null before that.
     */
    public UserDataModel getProfile() {
        return nomineeUser;
    }
}

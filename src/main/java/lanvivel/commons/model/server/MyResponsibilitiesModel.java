package lanvivel.commons.model.server;

/**
 * A relation in which the user is the guardian or clover of someone else: the creator is the
 * person who invited the user, the nominee is the user. isNominee 1 is a guardian request
 * ("pledge to protect"), 0 a clover request.
 */
public class MyResponsibilitiesModel extends MyNomineeModel {

    /**
     * The person who sent the request, under the names the responsibility screens use.
     */
    public UserDataModel getInviter() {
        return getCreator();
    }

    public UserDataModel getUserData() {
        return getCreator();
    }

    public UserDataModel getNominee() {
        return getCreator();
    }

    /**
     * The user id of the invited person, that is of the current user.
     */
    public Integer getInviteeId() {
        return nomineeUserId;
    }

    /**
     * 1 for a guardian request, otherwise 0.
     */
    public int getRequestType() {
        return isNominee == null ? 0 : isNominee;
    }

    public int getSelectedFlag() {
        return getRequestType();
    }
}

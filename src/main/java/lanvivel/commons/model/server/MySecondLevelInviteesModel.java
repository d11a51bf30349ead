package lanvivel.commons.model.server;

/**
 * A clover of one of the user's guardians (the second level of the network), built locally from
 * an InviteeDataModel. The invitee's name and number go into the inherited nominee fields, which
 * the list rows show.
 */
public class MySecondLevelInviteesModel extends MyNomineeModel {

    /**
     * Whether the invitee accepted: 1 accepted, 0 not yet.
     */
    private int invitationStatus;
    /**
     * Ids as sent by getMySecondLevelNetwork. The guardian's id is kept apart from the inherited
     * id, which is the relation id.
     */
    private String guardianId;
    private String inviteeId;
    private UserDataModel inviteeUser;

    public int getInvitationStatus() {
        return invitationStatus;
    }

    public int getInviteStatus() {
        return invitationStatus;
    }

    public int getStatus() {
        return invitationStatus;
    }

    public void setInvitationStatus(int invitationStatus) {
        this.invitationStatus = invitationStatus;
    }

    public void setAccepted(int accepted) {
        this.invitationStatus = accepted;
    }

    public void setInviteeName(String inviteeName) {
        setNomineeName(inviteeName);
    }

    public void setInviteeMobileNumber(String inviteeMobileNumber) {
        setNomineeMobileNumber(inviteeMobileNumber);
    }

    public void setInviteeUser(UserDataModel inviteeUser) {
        this.inviteeUser = inviteeUser;
    }

    public void setNomineeUserId(Integer nomineeUserId) {
        this.nomineeUserId = nomineeUserId;
    }

    public void setNomineeId(String nomineeId) {
        this.guardianId = nomineeId;
    }

    public void setInviteeId(String inviteeId) {
        this.inviteeId = inviteeId;
    }
}

/*
 * A Gson-mapped record of one second-level network entry: the invitee, the nominee through which
 * they came, their user details and whether they accepted.
 */
package com.lanvivel.android.clove.ui.guardianinvitees;

import lanvivel.commons.model.server.MySecondLevelInviteesModel;
import lanvivel.commons.model.server.UserDataModel;

import com.google.gson.annotations.SerializedName;

public class InviteeDataModel {
    String cloveUserId;
    String inviteeId;
    String nomineeId;
    UserDataModel inviteeUser;
    UserDataModel nomineeUser;
    /**
     * Read from the JSON key isAccepted as an int; for example, 1 makes isAccepted() true and 0
     * makes it false.
     */
    @SerializedName("isAccepted")
    int accepted;

    String dateAccepted;
    String id;
    Integer isNominee;

    public String getInviteeId() {
        return inviteeId;
    }

    public String getNomineeId() {
        return nomineeId;
    }

    public int getAccepted() {
        return accepted;
    }

    public UserDataModel getInviteeUser() {
        return inviteeUser;
    }

    public UserDataModel getNomineeUser() {
        return nomineeUser;
    }

    public boolean isAccepted() {
        // Any nonzero value counts as accepted, so 2 or -1 also return true.
        return accepted != 0;
    }

    /**
     * Converts the argument, not this instance. The same accepted value feeds both accept status
     * and invitation status, nominee user id is always set to 0 and isNominee to 0. inviteeUser
     * must be non-null.
     */
    public MySecondLevelInviteesModel toSecondLevelInvitee(InviteeDataModel model) {
        MySecondLevelInviteesModel secondLevelInviteesModel = new MySecondLevelInviteesModel();
        secondLevelInviteesModel.setAcceptStatus(model.getAccepted());
        // The invitee's name and mobile number are placed in the nominee name and number slots of
        // the second-level model, which is how adapters that read those slots display the invitee.
        secondLevelInviteesModel.setNomineeName(model.getInviteeUser().getName());
        secondLevelInviteesModel.setNomineeMobileNumber(model.getInviteeUser().getMobileNumber());
        secondLevelInviteesModel.setNomineeUserId(Integer.valueOf(0));
        secondLevelInviteesModel.setInvitationStatus(model.getAccepted());
        secondLevelInviteesModel.setIsNominee(0);
        secondLevelInviteesModel.setInviteeUser(model.getInviteeUser());
        secondLevelInviteesModel.setNomineeUser(model.getNomineeUser());
        secondLevelInviteesModel.setNomineeId(model.getNomineeId());
        secondLevelInviteesModel.setInviteeId(model.getInviteeId());

      return secondLevelInviteesModel;
    }

}

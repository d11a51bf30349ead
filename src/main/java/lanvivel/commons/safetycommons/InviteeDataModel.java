/*
 * Holds an invite record as Gson reads it, including the invitee and nominee user objects, and
 * converts it into the second-level invitee model.
 */
package lanvivel.commons.safetycommons;

import lanvivel.commons.model.server.MySecondLevelInviteesModel;
import lanvivel.commons.model.server.UserDataModel;

import com.google.gson.annotations.SerializedName;

public class InviteeDataModel {
	String id;
	String cloveUserId;
	String dateAccepted;
	/**
	 * The JSON key isAccepted fills this int.
	 */
	@SerializedName("isAccepted")
	int accepted;
	Integer isNominee;
	String nomineeId;
	String inviteeId;

	UserDataModel inviteeUser;
	UserDataModel nomineeUser;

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

	/**
	 * Reads only from the argument, not this instance. The accepted value is copied into both
	 * accepted and acceptStatus, isNominee is always set to 0, and a non-null invitee user is
	 * required.
	 */
	public MySecondLevelInviteesModel toSecondLevelInvitee(InviteeDataModel model) {
		MySecondLevelInviteesModel invitee = new MySecondLevelInviteesModel();
		invitee.setAccepted(model.getAccepted());
		invitee.setInviteeName(model.getInviteeUser().getName());
		invitee.setInviteeMobileNumber(model.getInviteeUser().getMobileNumber());
		invitee.setIsNominee(0);
		invitee.setInviteeUser(model.getInviteeUser());
		invitee.setNomineeUser(model.getNomineeUser());
		invitee.setAcceptStatus(model.getAccepted());
		invitee.setNomineeId(model.getNomineeId());
		invitee.setInviteeId(model.getInviteeId());
		return invitee;
	}
}

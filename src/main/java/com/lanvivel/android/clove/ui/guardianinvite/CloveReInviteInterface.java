package com.lanvivel.android.clove.ui.guardianinvite;

import lanvivel.commons.model.server.MySecondLevelInviteesModel;

/**
 * Interface to handle invite click.
 */
public interface CloveReInviteInterface {

    /**
     * Invoked when the user select a first level invitee to re invite.
     * @param mobileNumber mobile number of the invitee
     */
    void reInviteNominee(String mobileNumber);

    /**
     * Invoked when the user select a second level invitee to reinvite.
     * @param secondLevelInviteesModel the selected second level invitee
     */
    void reInviteSecondLevel(MySecondLevelInviteesModel secondLevelInviteesModel);
}

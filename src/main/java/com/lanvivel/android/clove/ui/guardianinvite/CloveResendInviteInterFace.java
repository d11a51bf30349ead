package com.lanvivel.android.clove.ui.guardianinvite;

import unnamed.InviteRecord;

/**
 * Define an interface for clove contacts in guardians that associate invitations
 */
public interface CloveResendInviteInterFace extends CloveContactSelectInterface {

    /**
     * Method to be called when we need to resend the invitation to the particular contacts
     *
     * @param invite {@link InviteRecord} object containing information about the invite
     */
    void resendInvite(InviteRecord invite);
}

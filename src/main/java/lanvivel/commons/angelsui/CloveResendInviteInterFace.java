package lanvivel.commons.angelsui;

import unnamed.InviteRecord;

/**
 * Adds a callback for resending a previously sent invite.
 */
public interface CloveResendInviteInterFace extends CloveContactSelectInterface {
    void onResendInvite(InviteRecord contact);
}

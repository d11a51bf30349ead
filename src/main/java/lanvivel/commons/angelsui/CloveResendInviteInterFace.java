/*
 * Adds to the imported contact-selection callback a hook that resends an invite for an
 * InviteRecord.
 */
package lanvivel.commons.angelsui;

import unnamed.InviteRecord;
import com.lanvivel.android.clove.ui.guardianinvite.CloveContactSelectInterface;

public interface CloveResendInviteInterFace extends CloveContactSelectInterface {
    void onResendInvite(InviteRecord contact);
}

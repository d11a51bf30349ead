/*
 * Reports selection changes; GuardianInviteFragment implements it and passes itself to its
 * adapter.
 */
package unnamed;

import lanvivel.commons.model.server.MyNomineeModel;

public interface NomineeSelectionListener {
    void onNomineeChanged(MyNomineeModel model);
}

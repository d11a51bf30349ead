package lanvivel.commons.angelsui;

import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MyResponsibilitiesModel;

/**
 * Answers to a guardian or clover request the user received, from the responsibilities list, and
 * the invitation sent again to one of the user's own guardians or clovers.
 */
public interface ResponsibleForFragmentListener {

    /**
     * isNomination is true for a guardian request, false for a clover request.
     */
    void onResponsibilityAccepted(MyResponsibilitiesModel responsibility, boolean isNomination);

    void onResponsibilityRejected(MyResponsibilitiesModel responsibility);

    void inviteNominee(MyNomineeModel nominee);
}

package lanvivel.commons.angelsui;

import lanvivel.commons.model.server.MyResponsibilitiesModel;

/**
 * Answers to a guardian or clover request the user received, from the responsibilities list.
 */
public interface ResponsibleForFragmentListener {

    /**
     * isNomination is true for a guardian request, false for a clover request.
     */
    void onResponsibilityAccepted(MyResponsibilitiesModel responsibility, boolean isNomination);

    void onResponsibilityRejected(MyResponsibilitiesModel responsibility);
}

package lanvivel.commons.angelsui;

import lanvivel.commons.model.server.MyResponsibilitiesModel;

/**
 * Answers to the people who invited the user, from the "who invited me" list. Same methods as
 * ResponsibleForFragmentListener, so a screen showing both lists answers both with one pair.
 */
public interface NewAngelsWhoInvitedMeFragmentListener {

    void onResponsibilityAccepted(MyResponsibilitiesModel inviter, boolean isNomination);

    void onResponsibilityRejected(MyResponsibilitiesModel inviter);
}

package lanvivel.commons.fitnesscommons;

import lanvivel.commons.fitnesscommons.model.FitnessCloverData;

/**
 * Actions of the manage-clovers list rows, handled by the screen that owns the list.
 */
public interface FitnessManageCloversListInterface {

    /**
     * Accepts, rejects or re-invites a buddy request; action is "accept", "reject" or "reinvite".
     */
    void updateRequest(int itemPosition, int requestId, String action, FitnessCloverData fitnessCloverData);

    /**
     * Withdraws a pending request the user sent.
     */
    void deleteSentRequest(int position, int requestId);

    /**
     * Ends an accepted buddy relation.
     */
    void unfriend(int position, int requestId);
}

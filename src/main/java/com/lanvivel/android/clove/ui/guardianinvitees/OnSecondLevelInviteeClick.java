/*
 * Callback the expandable adapter invokes with the tapped invitee row.
 */
package com.lanvivel.android.clove.ui.guardianinvitees;

public interface OnSecondLevelInviteeClick {

    void onInviteeClick(InviteeDataModel inviteeDataModel);
}

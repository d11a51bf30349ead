/*
 * Gson target for the second-level network reply; its data is the invitee list.
 */
package com.lanvivel.android.clove.ui.guardianinvitees;

import java.util.ArrayList;

import unnamed.ApiResponse2;

public class SecondLevelNetworkApiResponse  extends ApiResponse2<ArrayList<InviteeDataModel>> {

}

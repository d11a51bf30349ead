/*
 * Typed API response whose payload is a list of NearbyUser entries.
 */
package com.lanvivel.android.clove.ui.dashboard;

import java.util.ArrayList;

import unnamed.ApiResponse2;

public class GetNearbyUsersApiResponse extends ApiResponse2<ArrayList<NearbyUser>> {
}

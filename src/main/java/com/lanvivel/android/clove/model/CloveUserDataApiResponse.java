/*
 * Binds the generic API response wrapper to the Clove user data model.
 */
package com.lanvivel.android.clove.model;

import unnamed.ApiResponse2;

public class CloveUserDataApiResponse extends ApiResponse2<CloveUserDataModel> {


}

/*
 * A Volley error callback that only logs the error under the HomeScreenActivity tag, with no retry
 * or user message.
 */
package com.lanvivel.android.clove.ui.dashboard;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import unnamed.Logger;

class UserDataErrorListener implements Response.ErrorListener{
	HomeScreenActivity activity;

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		Logger.info("HomeScreenActivity", "Volley Error: " + volleyError);
	}

}

/*
 * Volley success callback for a user-data request. The response is cast to a JSONObject and parsed
 * with the activity's shared Gson into CloveUserDataApiResponse. When the status is "OK", the
 * returned device BLE id is stored in the saved user model. A null response shows an
 * unexpected-error toast, and any other status leaves the stored model unchanged.
 */
package com.lanvivel.android.clove.ui.dashboard;

import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.model.server.UserDataModel;

import com.android.volley.Response;
import com.lanvivel.android.clove.model.CloveUserDataApiResponse;
import com.renvaria.android.titanwe.R;

import org.json.JSONObject;

import unnamed.AppPreferences;

class UserDataResponseListener implements Response.Listener {
	HomeScreenActivity activity;

	@Override
	public void onResponse(Object response) {
		// The cast throws ClassCastException if the request delivers anything other than a
		// JSONObject.
		JSONObject jsonObject = (JSONObject) response;
		handleResponse(jsonObject);
	}

	public void handleResponse(JSONObject response) {
		if (response != null) {
			CloveUserDataApiResponse res = activity.gson.fromJson(response.toString(),
					CloveUserDataApiResponse.class);
			if (res.getStatus().equals("OK")) {

				// Request was successful, store the device BLE id
				UserDataModel userModel = AppPreferences.getUserModel(activity.getApplicationContext());
				userModel.setCloveDeviceBleId(res.getData().getCloveDeviceBleId());
				AppPreferences.saveUserModel(activity.getApplicationContext(), userModel);
			}

		} else {
			// Volley processing failed
			CloveBaseActivity.makeToastFromResource(activity.getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_SHORT).show();
		}
	}

}

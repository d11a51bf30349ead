/*
 * Volley success handler for an update request. An OK status shows a success toast, starts the
 * responsibilities service and hides the fragment's progress bar. Any other status logs the
 * server's message and shows the long update-failure toast. The fragment field must be set before
 * a response arrives.
 */
package lanvivel.commons.safetycommons;

import com.android.volley.Response;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.R;

class ResponsibilitiesUpdateListener implements Response.Listener<JSONObject> {
    ResponsibilitiesFragment fragment;
    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }

    public void handleResponse(JSONObject response) {
        // A missing status or message key throws JSONException into the catch, which hides the bar
        // and shows the same failure toast.
        try {
            if (response.getString("status").equals("OK")) {
                fragment.showShortToast(fragment.getString(R.string.update_success));
                AppPreferences.startResponsibilitiesService(fragment.getActivity());

                fragment.setProgressVisible(false);
            } else {
                fragment.setProgressVisible(false);
                Logger.i(ResponsibilitiesFragment.TAG, "Error msg : " + response.getString("message"));
                fragment.showLongToast(fragment.getString(R.string.server_udpate_error_msg));
            }
        } catch (Exception exp) {
            Logger.i(ResponsibilitiesFragment.TAG, "Json exception error parsing response " + exp.toString());
            fragment.setProgressVisible(false);
            fragment.showLongToast(fragment.getString(R.string.server_udpate_error_msg));
        }
    }
}

/*
 * Volley error handler that logs the error under the fragment's tag, hides its progress bar and
 * shows the long update-failure toast. The fragment field must be set before a request fails.
 */
package lanvivel.commons.safetycommons;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import unnamed.Logger;
import unnamed.R;

class ResponsibilitiesUpdateErrorListener implements Response.ErrorListener {
    ResponsibilitiesFragment fragment;
    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.i(ResponsibilitiesFragment.TAG, error.toString());
        fragment.setProgressVisible(false);
        fragment.showLongToast(fragment.getString(R.string.server_udpate_error_msg));
    }
}

/*
 * Volley error callback for removing a connection: hides the fragment's spinner, logs the error,
 * and shows the unexpected-error toast.
 */
package lanvivel.commons.tauwithnewdesign;

import lanvivel.commons.analytics.CloveAnalyticsEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.Logger;

class RemoveConnectionErrorListener implements Response.ErrorListener {

    /**
     * Must be assigned before the request can fail; onErrorResponse uses it without a null check.
     */
    MyConnectionListFragment fragment;

    @Override
    public void onErrorResponse(VolleyError error) {
        fragment.showProgress(false);
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "Remove_TAY_From" + error.toString(), "C39_TAY_Network", "fragment");
        Logger.log(MyConnectionListFragment.TAG, "Volley Error for removing user : " + error);
        fragment.makeToast(AppResources.string.unexpected_error, 1).show();
    }
}

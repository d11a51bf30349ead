/*
 * Volley error listener for the fragment it holds: logs the error, hides the progress bar through
 * the accessor and shows the generic update-error long toast.
 */
package lanvivel.commons.safetycommons;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import unnamed.Logger;
import unnamed.R;

class SelectedGuardianShowFragment$9 implements Response.ErrorListener {
    SelectedGuardianShowFragment this$0;

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Logger.i(SelectedGuardianShowFragment.TAG, error.toString());
        SelectedGuardianShowFragment.access$2500(this$0, false);
        this$0.showLongToast(this$0.getString(R.string.server_udpate_error_msg));
    }
}

/*
 * Volley success listener that reads a JSON update reply for the fragment it holds. A "status" of
 * "OK" shows the success toast, restarts the responsibilities service and hides the progress bar.
 * Any other status logs the server's "message" and shows the update-error toast. Private members
 * are reached through the fragment's static accessors.
 */
package lanvivel.commons.safetycommons;

import com.android.volley.Response;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.R;

class SelectedGuardianShowFragment$8 implements Response.Listener<JSONObject> {
    SelectedGuardianShowFragment this$0;

    @Override
    public void onResponse(JSONObject response)
    {
        try
        {
            // getString throws when "status" or "message" is missing. Any exception from this
            // block, parsing or otherwise, ends in the catch below, which still hides the progress
            // bar and shows the error toast.
            if (response.getString("status").equals("OK"))
            {
                SelectedGuardianShowFragment.access$2000(this$0, this$0.getString(R.string.update_success));
                AppPreferences.startResponsibilitiesService(this$0.getActivity());
                SelectedGuardianShowFragment.access$2500(this$0, false);
            }
            else
            {
                SelectedGuardianShowFragment.access$2500(this$0, false);
                Logger.i(SelectedGuardianShowFragment.TAG, new StringBuilder().append("Error msg : ").append(response.getString("message")).toString());
                this$0.showLongToast(this$0.getString(R.string.server_udpate_error_msg));
            }
        }
        catch (Exception e)
        {
            Logger.i(SelectedGuardianShowFragment.TAG, new StringBuilder().append("Json exception error parsing response ").append(e.toString()).toString());
            SelectedGuardianShowFragment.access$2500(this$0, false);
            this$0.showLongToast(this$0.getString(R.string.server_udpate_error_msg));
        }
    }
}

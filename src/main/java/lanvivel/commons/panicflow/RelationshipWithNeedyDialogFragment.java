/*
 * Shows a list dialog of relationship labels from a string array and stores the chosen label on
 * the server. The title is built from the selected user's and the needy's names in the fragment
 * arguments. An item click passes the user id, the needy id and the chosen label to
 * saveRelationship, which builds a JSON body and queues a POST through the shared RequestManager.
 * The reply only produces a toast.
 */
package lanvivel.commons.panicflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.model.server.ServerApiNames;
import lanvivel.commons.model.server.ServerApiParams;

import unnamed.ApiRequest;
import unnamed.Logger;
import unnamed.R;
import unnamed.RequestManager;

/**
 * Lets the helper say how the selected user ("userid", "username") is related to the needy
 * ("panic-id", "panic-username"); the choice is stored on the server.
 */
public class RelationshipWithNeedyDialogFragment extends DialogFragment {

    private static final String TAG = RelationshipWithNeedyDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must have been set before the dialog is built; with none, args is null and
        // building the title throws.
        final Bundle args = getArguments();
        final String[] relationships = getResources().getStringArray(R.array.relationships_with_needy);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.relationship_with_needy_title, args.getString("username"),
                        args.getString("panic-username")))
                .setItems(relationships, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the same array the dialog shows, so the stored
                        // value is the displayed text: tapping the second row sends
                        // relationships[1].
                        saveRelationship(args.getString("userid"), args.getString("panic-id"), relationships[which]);
                    }
                })
                .create();
    }

    private void saveRelationship(String userId, String needyId, String relationship) {
        // Taken now, while the fragment is attached, and kept for the toasts, which run after the
        // reply when the dialog may already be gone.
        final Context context = getActivity().getApplicationContext();
        JSONObject params = new JSONObject();
        try {
            params.put(ServerApiParams.RELATIONSHIP_FROM_KEY, userId);
            params.put(ServerApiParams.RELATIONSHIP_TO_KEY, needyId);
            params.put("relationship", relationship);
        } catch (Exception e) {
            // If a put fails, nothing is sent and the user sees no message; only the log records
            // it.
            Logger.error(TAG, e.getMessage());
            return;
        }
        ApiRequest request = new ApiRequest(Request.Method.POST,
                RequestManager.getInstance().getUrl(ServerApiNames.API_RELATIONSHIP_BETWEEN_USERS), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success is only a status of exactly "OK"; any other or missing status
                        // shows the generic error.
                        CloveBaseActivity.makeToast(context, "OK".equals(response.optString("status"))
                                ? context.getString(R.string.relationship_saved)
                                : context.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CloveBaseActivity.makeToast(context, context.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
        RequestManager.getInstance().addToRequestQueue(request);
    }
}

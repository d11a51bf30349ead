package unnamed;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the app's server. Once the user has a session, every request carries it in
 * x-clove-session-id.
 */
public class ApiRequest<T> extends JsonObjectRequest {

    public ApiRequest(int method, String url, JSONObject body,
                      Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return sessionHeaders(super.getHeaders(), null);
    }

    /** The headers with the user's session added, once there is one; the extra headers win. */
    static Map<String, String> sessionHeaders(Map<String, String> headers, Map<String, String> extra) {
        Map<String, String> all = new HashMap<>(headers);
        Context context = AppContext.getContext();
        String session = context == null ? "" : AppPreferences.getUserCode(context);
        if (!AppUtils.isNullOrEmpty(session)) {
            all.put("x-clove-session-id", session);
        }
        if (extra != null) {
            all.putAll(extra);
        }
        return all;
    }
}

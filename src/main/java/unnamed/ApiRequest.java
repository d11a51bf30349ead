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
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        Context context = AppContext.getContext();
        String session = context == null ? "" : AppPreferences.getUserCode(context);
        if (!AppUtils.isNullOrEmpty(session)) {
            headers.put("x-clove-session-id", session);
        }
        return headers;
    }
}

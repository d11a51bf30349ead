/*
 * Sends a JSON request whose headers are the session headers of ApiRequest plus a fixed map given
 * at construction, merged each time Volley asks for the headers.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import org.json.JSONObject;

import java.util.Map;

/**
 * An ApiRequest that also sends the caller's headers; these win over the session header.
 */
public class ApiJsonRequestWithHeaders extends ApiRequest<JSONObject> {

    private final Map<String, String> headers;

    public ApiJsonRequestWithHeaders(int method, String url, JSONObject body,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener,
                                     Map<String, String> headers) {
        super(method, url, body, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // super returns a new HashMap built by sessionHeaders, so putAll changes neither Volley's
        // map nor the caller's; a null map sends just the session headers.
        Map<String, String> all = super.getHeaders();
        if (headers != null) {
            all.putAll(headers);
        }
        return all;
    }
}

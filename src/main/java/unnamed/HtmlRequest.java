package unnamed;


import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A request to the app's server whose answer is taken as text (an HTML page). Like ApiRequest it
 * carries the user's session in x-clove-session-id; the caller's headers are added to it.
 */
public class HtmlRequest extends StringRequest {

    private final Map<String, String> headers;

    public HtmlRequest(int method, String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        this(method, url, null, listener, errorListener);
    }

    public HtmlRequest(int method, String url, Map<String, String> headers,
                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ApiRequest.sessionHeaders(super.getHeaders(), headers);
    }
}

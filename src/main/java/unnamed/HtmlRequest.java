package unnamed;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the app's server whose answer is a page of text (HTML) rather than JSON. The given
 * headers go with it, and once the user has a session it also carries x-clove-session-id, as
 * ApiRequest does.
 */
public class HtmlRequest extends StringRequest {

    private final HashMap<String, String> headers;

    public HtmlRequest(int method, String url, HashMap<String, String> headers,
                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> all = new HashMap<>(super.getHeaders());
        if (headers != null) {
            all.putAll(headers);
        }
        Context context = AppContext.getContext();
        String session = context == null ? "" : AppPreferences.getUserCode(context);
        if (!AppUtils.isNullOrEmpty(session)) {
            all.put("x-clove-session-id", session);
        }
        return all;
    }
}

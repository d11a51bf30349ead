package unnamed;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a multipart body (built with MultipartEntityBuilder) to the app's server and hands the
 * answer on as text. Like ApiRequest it carries the user's session in x-clove-session-id.
 */
public class MultipartRequest extends Request<String> {

    private final HttpEntity entity;
    private final Response.Listener listener;

    public MultipartRequest(String url, Response.ErrorListener errorListener, HttpEntity entity,
                            Response.Listener listener, int method) {
        super(method, url, errorListener);
        this.entity = entity;
        this.listener = listener;
        setRetryPolicy(RequestManager.DEFAULT_RETRY_POLICY);
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            Logger.error("MultipartRequest", e.toString());
        }
        return bos.toByteArray();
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

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}

package unnamed;


import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;

import lanvivel.commons.social.server.SignUpHeaderCallBack;

/**
 * A multipart/form-data upload (sign-up, profile and photo) to the app's server; the answer is the
 * response body as text. Like ApiRequest it sends the user's session in x-clove-session-id, and the
 * caller's headers win over it. The response headers go to the header callback, if any, before
 * the body is delivered.
 */
public class MultipartRequest extends Request<String> {

    private final HttpEntity entity;
    private final SignUpHeaderCallBack headerCallBack;
    private final Map<String, String> headers;
    private final Response.Listener<String> listener;

    public MultipartRequest(String url, Response.ErrorListener errorListener, HttpEntity entity,
                            Response.Listener<String> listener, int method) {
        this(url, errorListener, entity, null, null, listener, method);
    }

    public MultipartRequest(String url, Response.ErrorListener errorListener, HttpEntity entity,
                            SignUpHeaderCallBack headerCallBack, Map<String, String> headers,
                            Response.Listener<String> listener, int method) {
        super(method, url, errorListener);
        this.entity = entity;
        this.headerCallBack = headerCallBack;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ApiRequest.sessionHeaders(super.getHeaders(), headers);
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            entity.writeTo(body);
        } catch (IOException e) {
            // Volley reports this as a plain VolleyError, not as a failed authentication.
            throw new IllegalStateException("Cannot write the multipart body", e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        if (headerCallBack != null) {
            headerCallBack.onHeadersReceived(response.headers);
        }
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}

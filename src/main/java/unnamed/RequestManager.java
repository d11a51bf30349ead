package unnamed;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

import com.renvaria.android.titanwe.R;

/**
 * The app's Volley queue and the builder of its server URLs: base + path, where the path has no
 * leading slash. The base is the setting "api_base_url" of the preferences file "settings", or
 * R.string.api_base_url when that is not set. reset() drops the queue, so the next getInstance()
 * starts a new one.
 */
public class RequestManager {

    public static final String SETTINGS = "settings";
    public static final String BASE_URL_SETTING = "api_base_url";

    /** 30 s timeout, no retry: a retried POST could create a record twice. */
    public static final RetryPolicy DEFAULT_RETRY_POLICY = new DefaultRetryPolicy(30000, 0, 1f);
    public static final RetryPolicy defaultRetryPolicy = DEFAULT_RETRY_POLICY;
    public static final RetryPolicy retryPolicy = DEFAULT_RETRY_POLICY;

    private static RequestManager instance;

    private final RequestQueue requestQueue;
    private final String baseUrl;

    private RequestManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        baseUrl = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(BASE_URL_SETTING, context.getString(R.string.api_base_url));
    }

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager(AppContext.getContext());
        }
        return instance;
    }

    public static synchronized void reset() {
        if (instance != null) {
            instance.requestQueue.stop();
            instance = null;
        }
    }

    public String getUrl(String path) {
        return baseUrl + path;
    }

    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return requestQueue.add(request);
    }

    public void cancelAll(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public String buildUrl(String path) {
        return getUrl(path);
    }

    public String getApiUrl(String path) {
        return getUrl(path);
    }

    public String buildServiceUrl(String path) {
        return getUrl(path);
    }

    public String getServiceUrl(String path) {
        return getUrl(path);
    }

    public String getEndpoint(String path) {
        return getUrl(path);
    }

    public String getBaseUrl(String path) {
        return getUrl(path);
    }

    public <T> Request<T> add(Request<T> request) {
        return addToRequestQueue(request);
    }

    public <T> Request<T> addToQueue(Request<T> request) {
        return addToRequestQueue(request);
    }

    public <T> Request<T> addRequest(Request<T> request) {
        return addToRequestQueue(request);
    }

    public <T> Request<T> enqueue(Request<T> request) {
        return addToRequestQueue(request);
    }

    public void cancelPendingRequests(Object tag) {
        cancelAll(tag);
    }

    public void cancelAllRequests(Object tag) {
        cancelAll(tag);
    }

    public void cancelRequests(Object tag) {
        cancelAll(tag);
    }
}

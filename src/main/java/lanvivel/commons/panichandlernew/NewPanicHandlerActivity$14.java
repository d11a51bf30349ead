/*
 * Volley success listener that casts each raw response to JSONObject and passes it on to
 * onFetchResponse.
 */
package lanvivel.commons.panichandlernew;

import com.android.volley.Response;

import org.json.JSONObject;

class NewPanicHandlerActivity$14 implements Response.Listener {
    NewPanicHandlerActivity activity;

    @Override
    public void onResponse(Object response) {
        onFetchResponse((JSONObject) response);
    }

    public void onFetchResponse(final JSONObject response) {
    }
}

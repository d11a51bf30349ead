/*
 * Volley error listener that logs the error under the activity's tag, then shows the connect-call
 * error string as a long toast through the activity field.
 */
package lanvivel.commons.panichandlernew;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import unnamed.Logger;
import unnamed.R;

class NewPanicHandlerActivity$15 implements Response.ErrorListener {
    NewPanicHandlerActivity activity;

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.info(NewPanicHandlerActivity.TAG, "volley Error : " + error.toString());
        NewPanicHandlerActivity.showLongToast(activity, activity.getString(R.string.connect_call_error));
    }
}

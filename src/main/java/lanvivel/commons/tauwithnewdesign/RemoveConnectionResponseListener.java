/*
 * Volley success callback that hides the fragment's spinner and removes one row by index.
 */
package lanvivel.commons.tauwithnewdesign;

import com.android.volley.Response;

import org.json.JSONObject;

import unnamed.Logger;

class RemoveConnectionResponseListener implements Response.Listener<JSONObject> {

    MyConnectionListFragment fragment;
    /**
     * Index into fragment.mModelList at response time; that row is removed and the adapter
     * redrawn.
     */
    int pos;

    @Override
    public void onResponse(JSONObject response) {
        Logger.log("jdoe" , "Response " + response.toString());
        fragment.showProgress(false);
        fragment.mModelList.remove(pos);
        fragment.mThinkingAboutYouConnectionListAdapter.notifyDataSetChanged();

    }
}

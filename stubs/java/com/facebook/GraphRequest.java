package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the Facebook SDK's GraphRequest. The Graph API is a host service not served here:
 * a "me" request completes, from the main looper, with the profile the access token carries (the
 * account of the stand-in's settings, see com.facebook.login.LoginManager), limited to the requested
 * "fields" as the real API does. Without a token or profile it completes the way a failed real
 * one does: with a null object and a response that carries the error.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** A request for the "me" node of the token's user. */
    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                JSONObject profile = accessToken == null ? null : accessToken.getProfile();
                if (profile == null) {
                    callback.onCompleted(null,
                            new GraphResponse("An active access token must be used"));
                } else {
                    callback.onCompleted(requestedFields(profile), new GraphResponse(null));
                }
            }
        });
    }

    /** The profile's fields named in the "fields" parameter (all of them when there is none). */
    private JSONObject requestedFields(JSONObject profile) {
        String fields = parameters == null ? null : parameters.getString("fields");
        if (fields == null) {
            return profile;
        }
        JSONObject out = new JSONObject();
        try {
            for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                String key = keys.next();
                for (String field : fields.split(",")) {
                    if (field.trim().equals(key)) {
                        out.put(key, profile.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}

package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager. Facebook sign-in is a service not rebuilt here: a login opens no Facebook screen and
 * hands back the account made from the SharedPreferences file {@value #PREFS} of the app:
 * {@value #KEY_USER_ID} (the Facebook user id; without it the login ends as cancelled) and the
 * optional Graph profile fields first_name, last_name, email, gender, birthday and link, stored
 * under those names. As with the real SDK, the answer comes back through the fragment's
 * onActivityResult (Facebook's login request code) into its CallbackManager, which calls the
 * registered FacebookCallback: onSuccess with the account's token, or onCancel.
 */
public class LoginManager {
    public static final String PREFS = "facebook_login";
    public static final String KEY_USER_ID = "user_id";
    private static final String[] PROFILE_FIELDS =
            {"first_name", "last_name", "email", "gender", "birthday", "link"};
    private static final String EXTRA_PROFILE = "facebookLogin.profile";

    /** The real SDK's login request code (callback request code offset 0xface + 0). */
    static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return;
                }
                try {
                    JSONObject profile = new JSONObject(data.getStringExtra(EXTRA_PROFILE));
                    callback.onSuccess(new LoginResult(
                            new AccessToken("token-" + profile.getString("id"), profile)));
                } catch (JSONException | RuntimeException e) {
                    callback.onError(new FacebookException("Facebook login failed"));
                }
            }
        });
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final JSONObject profile = accountFromSettings(fragment.getContext());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
                } else {
                    fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK,
                            new Intent().putExtra(EXTRA_PROFILE, profile.toString()));
                }
            }
        });
    }

    /** The stand-in keeps no session, so there is nothing to end. */
    public void logOut() {
    }

    /** The Graph profile of the account in the settings, or null when none is set. */
    private static JSONObject accountFromSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            JSONObject profile = new JSONObject().put("id", id);
            for (String field : PROFILE_FIELDS) {
                if (prefs.contains(field)) {
                    profile.put(field, prefs.getString(field, null));
                }
            }
            return profile;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

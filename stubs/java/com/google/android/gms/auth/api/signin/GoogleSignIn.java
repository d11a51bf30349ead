package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In (play-services-auth), a host service that can't run here. The
 * account handed back is made from the SharedPreferences file {@value #PREFS} of the app:
 * <ul>
 * <li>{@value #KEY_ACCOUNT_ID} (String): the Google account id. Without it there is no account,
 *     and a sign-in ends as cancelled by the user (status 12501).</li>
 * <li>{@value #KEY_EMAIL} (String): the account's email, given when the options request it.</li>
 * <li>{@value #KEY_DISPLAY_NAME} (String) and {@value #KEY_PHOTO_URL} (String, a URL): given
 *     when the options request the profile.</li>
 * <li>{@value #KEY_SIGNED_IN} (boolean): written by the stand-in, true after a successful sign-in
 *     and false after signOut; getLastSignedInAccount answers only while it is true.</li>
 * </ul>
 * The sign-in screen is {@link SignInHubActivity}, which must be declared in the app manifest.
 */
public final class GoogleSignIn {
    public static final String PREFS = "google_sign_in";
    public static final String KEY_ACCOUNT_ID = "account_id";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_PHOTO_URL = "photo_url";
    public static final String KEY_SIGNED_IN = "signed_in";

    /** Status codes of the real CommonStatusCodes / GoogleSignInStatusCodes. */
    static final int INTERNAL_ERROR = 8;
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    /** The signed-in account with email and profile, or null when nobody is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        if (!settings(context).getBoolean(KEY_SIGNED_IN, false)) {
            return null;
        }
        return accountFromSettings(context, true, true);
    }

    /** Reads the result the sign-in screen gave to onActivityResult. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(INTERNAL_ERROR, "no sign-in result"));
        }
        GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
        if (account == null) {
            int status = data.getIntExtra(SignInHubActivity.EXTRA_STATUS, INTERNAL_ERROR);
            return new Task<>(null, new ApiException(status, "sign-in failed"));
        }
        return new Task<>(account, null);
    }

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    static GoogleSignInAccount accountFromSettings(Context context, boolean email,
                                                   boolean profile) {
        SharedPreferences prefs = settings(context);
        String id = prefs.getString(KEY_ACCOUNT_ID, null);
        if (id == null || id.isEmpty()) {
            return null;
        }
        return new GoogleSignInAccount(id,
                email ? prefs.getString(KEY_EMAIL, null) : null,
                profile ? prefs.getString(KEY_DISPLAY_NAME, null) : null,
                profile ? prefs.getString(KEY_PHOTO_URL, null) : null);
    }
}

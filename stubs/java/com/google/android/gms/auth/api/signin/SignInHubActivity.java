package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Sign-In's sign-in screen (the real one is
 * com.google.android.gms.auth.api.signin.internal.SignInHubActivity, from the Play services APK).
 * It shows nothing: it answers at once with the account made from the settings described in
 * GoogleSignIn, or as cancelled by the user when no account is set. Must be declared in the app
 * manifest.
 */
public class SignInHubActivity extends Activity {
    static final String EXTRA_REQUEST_EMAIL = "googleSignIn.requestEmail";
    static final String EXTRA_REQUEST_PROFILE = "googleSignIn.requestProfile";
    static final String EXTRA_STATUS = "googleSignIn.status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        GoogleSignInAccount account = GoogleSignIn.accountFromSettings(this,
                request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false),
                request.getBooleanExtra(EXTRA_REQUEST_PROFILE, false));
        Intent result = new Intent();
        if (account == null) {
            result.putExtra(EXTRA_STATUS, GoogleSignIn.SIGN_IN_CANCELLED);
            setResult(RESULT_CANCELED, result);
        } else {
            GoogleSignIn.settings(this).edit().putBoolean(GoogleSignIn.KEY_SIGNED_IN, true).apply();
            account.putInto(result);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}

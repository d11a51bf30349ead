package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Stand-in for Google Sign-In's GoogleSignInClient; see GoogleSignIn for the settings used. */
public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Starts {@link SignInHubActivity}; its result goes to getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_REQUEST_EMAIL, options.requestEmail)
                .putExtra(SignInHubActivity.EXTRA_REQUEST_PROFILE, options.requestProfile);
    }

    /** Ends the session: getLastSignedInAccount answers null until the next sign-in. */
    public Task<Void> signOut() {
        GoogleSignIn.settings(context).edit().putBoolean(GoogleSignIn.KEY_SIGNED_IN, false).apply();
        return new Task<>(null, null);
    }
}

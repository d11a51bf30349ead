package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

/** Stand-in for Google Sign-In's GoogleSignInAccount; made from settings, see GoogleSignIn. */
public class GoogleSignInAccount {
    private static final String EXTRA_PREFIX = "googleSignInAccount.";

    /**
     * Only the id, email, name and photo are kept; the real account also gives an ID token, given
     * and family names, and granted scopes.
     */
    private final String id;
    private final String email;
    private final String displayName;
    private final String photoUrl;

    GoogleSignInAccount(String id, String email, String displayName, String photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl != null ? Uri.parse(photoUrl) : null;
    }

    void putInto(Intent intent) {
        intent.putExtra(EXTRA_PREFIX + "id", id);
        intent.putExtra(EXTRA_PREFIX + "email", email);
        intent.putExtra(EXTRA_PREFIX + "displayName", displayName);
        intent.putExtra(EXTRA_PREFIX + "photoUrl", photoUrl);
    }

    /** The account put into a result intent by putInto, or null. */
    static GoogleSignInAccount fromIntent(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PREFIX + "id");
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, intent.getStringExtra(EXTRA_PREFIX + "email"),
                intent.getStringExtra(EXTRA_PREFIX + "displayName"),
                intent.getStringExtra(EXTRA_PREFIX + "photoUrl"));
    }
}

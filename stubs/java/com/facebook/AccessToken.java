package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's AccessToken. Facebook sign-in is not rebuilt here (see
 * com.facebook.login.LoginManager): the token stands for the account of the stand-in's settings and carries
 * that account's profile, which the stand-in GraphRequest answers with.
 */
public final class AccessToken {
    private final String token;
    private final JSONObject profile;

    /** Stand-in only: a token of the account whose Graph profile is given. */
    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    JSONObject getProfile() {
        return profile;
    }
}

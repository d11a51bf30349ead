package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken. Facebook sign-in is not rebuilt here (see
 * unnamed.LoginManager), so no token is ever issued; the class exists for the types the code uses.
 */
public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

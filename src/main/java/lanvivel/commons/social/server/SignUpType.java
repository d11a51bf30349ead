package lanvivel.commons.social.server;

import android.content.Intent;

/**
 * Whether the sign-up screen registers a new profile or edits the existing one.
 */
public enum SignUpType {
    UNKNOWN_,
    EDIT_PROFILE,
    NEW_PROFILE;

    private static final String EXTRA_SIGN_UP_TYPE = "clove-sign-up-type";

    /**
     * Puts this type into the intent that opens the sign-up screen.
     */
    public void toIntent(Intent intent) {
        intent.putExtra(EXTRA_SIGN_UP_TYPE, name());
    }

    /**
     * The type put by toIntent, or UNKNOWN_ when the intent carries none.
     */
    public static SignUpType fromIntent(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_SIGN_UP_TYPE);
        return name == null ? UNKNOWN_ : valueOf(name);
    }
}

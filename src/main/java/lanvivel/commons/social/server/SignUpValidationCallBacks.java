package lanvivel.commons.social.server;

/**
 * Results of sign-up and profile updates, reported to the screen that started them.
 */
public interface SignUpValidationCallBacks {

    void onSignUpSuccess(SignUpType signUpType, SignUpResponse signUpResponse);

    /**
     * The message is shown to the user; an empty one stands for a generic error.
     */
    void onSignUpFailure(SignUpType signUpType, String errorMessage);

    void showProgress(boolean show);
}

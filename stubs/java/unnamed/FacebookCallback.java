package unnamed;

/**
 * Stand-in for the Facebook SDK's com.facebook.FacebookCallback, under the name the decompiled
 * code gives it: the outcome of a Facebook login.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

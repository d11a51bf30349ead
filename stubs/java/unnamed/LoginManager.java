package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager (name as in the decompiled
 * code). Facebook sign-in is a service not rebuilt here: a login does not open any Facebook screen
 * and ends as cancelled. As with the real SDK, that answer comes back through the fragment's
 * onActivityResult (Facebook's login request code, RESULT_CANCELED) into its CallbackManager,
 * which calls the registered FacebookCallback's onCancel().
 */
public class LoginManager {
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
                } else {
                    callback.onError(new FacebookException("Facebook login is not available"));
                }
            }
        });
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }

    /** Nobody is logged in to Facebook here, so there is nothing to end. */
    public void logOut() {
    }
}

/*
 * Hosts the profile sign-up or edit screen: it reads the sign-up type and onboarding extras from
 * the launching intent, passes them as arguments to a SignUpFragment, and serves as that
 * fragment's SignUpValidationCallBacks. The fragment drives it through showProgress,
 * onSignUpSuccess and onSignUpFailure. On success the returned user model is saved, background
 * services are started after a 500 ms delay, and the activity finishes with RESULT_OK. For the
 * CLOVENET application type, finishing instead waits for a MyInviteesContainer event on the event
 * bus, which is received only between onStart and onStop.
 */
package lanvivel.commons.social.ui;

import com.squareup.otto.Subscribe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.model.server.MyInviteesContainer;
import lanvivel.commons.social.SocialUtils;
import lanvivel.commons.social.server.SignUpResponse;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.R;
import unnamed.RequestManager;

public class SignUpActivity extends CloveBaseActivity implements SignUpValidationCallBacks {

    private final int BACK_TIME_INTERVAL = 3000;

    private final String TAG = SignUpActivity.class.getSimpleName();
    SignUpFragment signUpFragment;
    /**
     * Default used until setupSignUpFragment replaces it with the intent's value; onBackPressed
     * compares against the replaced value.
     */
    private SignUpType signUpType = SignUpType.NEW_PROFILE;

    private LinearLayout progressContainer;
    private boolean mIsCloveUser;
    private String mVerificationCode;
    private String mBleDeviceAddress;
    /**
     * Filled from the intent in setupSignUpFragment, so any code reading it in onCreate must run
     * after that call.
     */
    private boolean mIsExistingUser;

    private long mBackPressed;

    @Override
    public String getScreenName() {
        return Screen.onboarding_profile_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        progressContainer = (LinearLayout) findViewById(R.id.sign_in_progressContainer);
        SocialUtils.printKeyHash();

        setupSignUpFragment();

        // Relies on setupSignUpFragment having already read the intent extras; before that call
        // this flag is still false and the fitness service would not start here.
        if (mIsExistingUser) {
            AppPreferences.startFitnessService(getApplicationContext());
        }

    }

    private void setupSignUpFragment() {
        setToolbarTitle(R.string.profile);

        // The intent's type decides which of the two argument sets below the fragment receives.
        signUpType = SignUpType.fromIntent(getIntent());
        mVerificationCode = getIntent().getStringExtra("phone-verification-code-key");
        mIsCloveUser = getIntent().getBooleanExtra("is-clove-user", false);
        mBleDeviceAddress = getIntent().getStringExtra("ble-device-address");
        mIsExistingUser = getIntent().getBooleanExtra("is-existing-user-key", false);

        signUpFragment = new SignUpFragment();

        Bundle bundle = new Bundle();
        switch (signUpType) {
            case NEW_PROFILE:
                bundle.putSerializable("CloveAppSignUpType", signUpType);
                bundle.putString("phone-verification-code-key", mVerificationCode);
                bundle.putBoolean("is-clove-user", mIsCloveUser);
                bundle.putString("ble-device-address", mBleDeviceAddress);
                bundle.putBoolean("is-existing-user-key", mIsExistingUser);
                signUpFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.sign_in_container, signUpFragment).commit();
                break;

            // Edit mode always marks the user as existing and passes no verification code, so the
            // fragment falls back to its empty-string default for it.
            case EDIT_PROFILE:
                bundle.putSerializable("CloveAppSignUpType", SignUpType.EDIT_PROFILE);
                bundle.putBoolean("is-existing-user-key", true);
                bundle.putBoolean("is-clove-user", mIsCloveUser);
                bundle.putString("ble-device-address", mBleDeviceAddress);
                signUpFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.sign_in_container, signUpFragment).commit();
                break;
        }

    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            progressContainer.setVisibility(View.VISIBLE);
        } else {
            progressContainer.setVisibility(View.GONE);
        }

    }


    @Override
    public void onSignUpSuccess(SignUpType signUpType, final SignUpResponse signUpResponse) {

        Logger.a(TAG, "Sign Up of User is done ");

        // The user is saved and RequestManager reset at once, while the service starts are posted
        // to a Handler on the calling thread's looper and run 500 ms later.
        AppPreferences.saveUserModel(this, signUpResponse.getUserData());
        RequestManager.reset();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppPreferences.startMyNomineesService(getApplicationContext());
                AppPreferences.startResponsibilitiesService(SignUpActivity.this);
                AppPreferences.startConnectionListService(getApplicationContext());
                AppPreferences.startTauLogService(getApplicationContext());
                AppPreferences.startFitnessService(SignUpActivity.this);
                AppPreferences.startFitnessCloversService(SignUpActivity.this);
                AppPreferences.startAngelNetworkService(SignUpActivity.this);
                // For CLOVENET only the invitee fetch starts here, and hiding progress, setting
                // the result and finishing are left to onInviteesFetchDataRefreshed. Every other
                // app type finishes right away with RESULT_OK.
                CloveCommonApplication.ApplicationType type = SplashActivity.getAppType(getApplication());
                if (type == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
                    AppPreferences.startInviteesService(getApplication());
                } else {

                    AppPreferences.startInviteesService(getApplication());
                    showProgress(false);
                    setResult(Activity.RESULT_OK);
                    finish();

                }
            }

        }, 500);

    }

    @Override
    public void onStart() {
        // Registered only while started, so bus events such as the invitee refresh are not
        // received while the activity is stopped.
        EventBus.getInstance().getBus().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.a(TAG, "On Activity result called");
        // Every result is passed on to the fragment, so results of activities it started can be
        // handled there.
        signUpFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSignUpFailure(SignUpType signUpType, String errorMsg) {
        // An empty message, such as the one sent when social login is cancelled, is replaced by
        // the generic social error string.
        if (AppUtils.isNullOrEmpty(errorMsg))
            errorMsg = getResources().getString(R.string.social_generic_error);

        makeToast(this, errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // While a new user is on the manual form (social container hidden), Back returns to the
        // social options instead of leaving. Existing users and edit mode start on the manual form
        // with no social step, so Back leaves normally for them.
        if (signUpFragment.mSocialSignupContainer.getVisibility() != View.VISIBLE && !mIsExistingUser && signUpType != SignUpType.EDIT_PROFILE) {
            signUpFragment.mManualSignupContainer.setVisibility(View.GONE);
            signUpFragment.mSocialSignupContainer.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Otto calls this for MyInviteesContainer events while the activity is registered. Only the
     * CLOVENET app type acts on them, because every other type has already finished in
     * onSignUpSuccess.
     */
    @Subscribe
    public void onInviteesFetchDataRefreshed(MyInviteesContainer invitees) {
        CloveCommonApplication.ApplicationType type = SplashActivity.getAppType(getApplication());
        if (type == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
            // A null or empty invitee list leaves the SOS wizard flag unchanged. The activity
            // finishes with RESULT_OK either way.
            if (invitees.getInvitees() != null && invitees.getInvitees().size() > 0) {
                AppPreferences.setSosWizardDone(getApplicationContext(), true);
            }
            showProgress(false);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}

/*
 * Collects a user's name, email and profile photo and submits them to SignUpService. The values
 * are prefilled from a Facebook or Google sign-in, from the stored user when editing, or typed by
 * hand. Arguments from the hosting activity set the mode, and the host must implement
 * SignUpValidationCallBacks: onAttach stores it, and it receives progress changes, failures and
 * the service's result. The layout switches between a social-options container and a manual form,
 * and social success, edit mode and existing users all show the form. validateAndSubmit needs a
 * name and an image, either an inherited photo or mPhotoLoaded, before submitSignUpRequest sends
 * the payload with selFile.
 */
package lanvivel.commons.social.ui;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.social.server.SignUpEmailErrorTypes;
import lanvivel.commons.social.server.SignUpPayLoad;
import lanvivel.commons.social.server.SignUpService;
import lanvivel.commons.social.server.SignUpType;
import lanvivel.commons.social.server.SignUpValidationCallBacks;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.Navigator;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;

public class SignUpFragment extends SocialLoginFragment implements View.OnClickListener {

    private final String TAG = SignUpFragment.class.getSimpleName();
    private EditText signUpEmail, signUpName;
    private ImageView signUpImageView;
    private boolean mIsCloveUser;
    private String mVerificationCode;
    private String mBleDeviceAddress;
    private boolean mIsExistingUser;

    private ImageView signUpImageViewLarge;
    private ImageView editProfile;
    String name, dob, socialMediaID, gender, emailId;

    private ImageView faceBookSignIn, googleSignIn;
    private Button emailSignIn;

    ImageView mGenderFemaleIv, mGenderMaleIv, mGenderWontDiscloseIv;
    private GenderOnClickListner mGenderOnClickListener;

    private SignUpValidationCallBacks callBacks;
    /**
     * True once a profile image is known to exist: the stored user's picture finished loading, or
     * a social picture was saved to selFile. validateAndSubmit accepts it in place of a picked
     * photo, and the cancel and most error paths reset it.
     */
    boolean mPhotoLoaded = false;

    private Button manualSignUp;
    /**
     * Public because SignUpActivity.onBackPressed reads and toggles these two containers.
     */
    public LinearLayout mSocialSignupContainer, mManualSignupContainer;
    private CheckBox signUpTerms;
    /**
     * Overwritten from the arguments in onCreateView, and switched to EDIT_PROFILE in initViews
     * for existing users; submitSignUpRequest passes it on as the request mode.
     */
    SignUpType mSignupType = SignUpType.EDIT_PROFILE;

    /**
     * Id of the stored user, set only by launchCameraCapture; it stays null for a new profile and
     * is passed to SignUpService as is.
     */
    private String mExistingUserId;
    private Button mModifyPhoneNumberButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Defaults cover keys that are missing or mapped to null. For example, the EDIT_PROFILE
        // arguments carry no verification code, so it becomes an empty string.
        mIsCloveUser = bundle.getBoolean("is-clove-user", false);
        mVerificationCode = bundle.getString("phone-verification-code-key", "");
        mBleDeviceAddress = bundle.getString("ble-device-address", "");
        mIsExistingUser = bundle.getBoolean("is-existing-user-key", false);
        mSignupType = (SignUpType) bundle.getSerializable("CloveAppSignUpType");

        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Fails at attach time if the host does not implement SignUpValidationCallBacks, since
            // every progress, failure and result path goes through callBacks.
            callBacks = (SignUpValidationCallBacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement the Interface");
        }
        super.onAttach(activity);
    }

    private void initViews(View view) {
        signUpEmail = (EditText) view.findViewById(R.id.sign_up_email);
        signUpName = (EditText) view.findViewById(R.id.sign_up_name);
        signUpImageView = (ImageView) view.findViewById(R.id.sign_in_camera);
        signUpImageView.setOnClickListener(this);

        signUpImageViewLarge = (ImageView) view.findViewById(R.id.sign_in_camera_imageview);
        signUpImageViewLarge.setOnClickListener(null);
        signUpImageViewLarge.setScaleType(ImageView.ScaleType.FIT_CENTER);

        editProfile = (ImageView) view.findViewById(R.id.edit_profile_pic);
        // The edit-photo icon reuses the camera view's click path, so both reach onClick with the
        // sign_in_camera id and open the photo choice dialog.
        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpImageView.performClick();
            }
        });

        view.findViewById(R.id.sign_in_camera_option_rl).setOnClickListener(this);

        faceBookSignIn = (ImageView) view.findViewById(R.id.sign_in_fb_option);
        faceBookSignIn.setOnClickListener(this);

        googleSignIn = (ImageView) view.findViewById(R.id.sign_in_google_option);
        googleSignIn.setOnClickListener(this);

        emailSignIn = (Button) view.findViewById(R.id.sign_up_button);
        emailSignIn.setOnClickListener(this);

        manualSignUp = (Button) view.findViewById(R.id.btn_manual_signup);
        manualSignUp.setOnClickListener(this);

        mSocialSignupContainer = (LinearLayout) view.findViewById(R.id.social_signup_container);
        mManualSignupContainer = (LinearLayout) view.findViewById(R.id.manual_signup_container);

        getResources().getString(R.string.gender_female);
        // Gender starts empty and is filled only from a social response or by the gender listener.
        gender = "";

        mModifyPhoneNumberButton = (Button) view.findViewById(R.id.sign_up_modify_phone_number);
        mModifyPhoneNumberButton.setOnClickListener(this);

        // Edit mode and existing users both start on the prefilled manual form with the submit
        // button relabelled. Only edit mode shows the stored phone number, on a button that leads
        // to phone verification.
        if (mSignupType == SignUpType.EDIT_PROFILE) {
            mModifyPhoneNumberButton.setText(AppPreferences.getPhoneNumber(getActivity()));
            mModifyPhoneNumberButton.setVisibility(View.VISIBLE);
            launchCameraCapture();
            mSocialSignupContainer.setVisibility(View.GONE);
            mManualSignupContainer.setVisibility(View.VISIBLE);
            signUpImageView.setVisibility(View.GONE);
            emailSignIn.setText(getString(R.string.update_profile));
        } else if (mIsExistingUser) {
            // An existing user arriving through NEW_PROFILE is submitted as an edit, so
            // SignUpService also receives mExistingUserId.
            mSignupType = SignUpType.EDIT_PROFILE;
            launchCameraCapture();
            mSocialSignupContainer.setVisibility(View.GONE);
            mManualSignupContainer.setVisibility(View.VISIBLE);
            emailSignIn.setText(getString(R.string.update_profile));
            signUpImageView.setVisibility(View.GONE);
        }
    }


    /**
     * Prefills the form from the stored user model and does nothing when none is stored. A BLE
     * address passed in the arguments takes priority over the stored device id.
     */
    private void launchCameraCapture() {
        UserDataModel curUser = AppPreferences.getUserModel(getActivity().getApplicationContext());
        if (curUser != null) {
            if (AppUtils.isNullOrEmpty(mBleDeviceAddress)) {
                mBleDeviceAddress = curUser.getCloveDeviceBleId();
            }
            mExistingUserId = curUser.getId();
            signUpName.setText(curUser.getName());
            signUpEmail.setText(curUser.getEmailId());

            // The listener only records whether the stored picture arrived. Returning false in
            // both callbacks lets the loader update the image view as it normally would.
            ImageLoader.loadImage(getActivity(), signUpImageViewLarge,
                    curUser.getDpUrl(), new RequestListener() {
                        @Override
                        public boolean onException(Exception e,
                                                   Object model,
                                                   Target target,
                                                   boolean isFirstResource) {
                            mPhotoLoaded = false;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource,
                                                       Object model,
                                                       Target target,
                                                       boolean isFromMemoryCache,
                                                       boolean isFirstResource) {
                            mPhotoLoaded = true;
                            return false;
                        }

                    }, curUser.getProfilePictureName());
        }

    }


    private void validateAndSubmit() {
        logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                .setScreenName2(Screen.profile_details_screen.toString())
                .setUiElementName2(UiElement.done_button.toString())
                .setDescriptionKey2(Description.open_onboarding_tutorial.toString()));
        // Name checks run first. A null or empty field is rejected, and so is one made only of
        // whitespace: for example "   " becomes "" after every \s+ run is removed, so its length
        // is 0 and it gets NOT_VALID_NAME.
        if (signUpName.getText() == null || AppUtils.isNullOrEmpty(signUpName.getText().toString())) {
            onSocialLoginError(SignUpEmailErrorTypes.getErrorReason(SignUpEmailErrorTypes.NOT_VALID_NAME));
            return;
        } else {
            try {
                if (signUpName.getText().toString().replaceAll("\\s+", "").length() == 0) {
                    onSocialLoginError(SignUpEmailErrorTypes.getErrorReason(SignUpEmailErrorTypes.NOT_VALID_NAME));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // photo is inherited, and without it or a loaded existing picture the request is not sent.
        // Every early return goes through onSocialLoginError, which hides the progress that
        // onClick showed before calling this method.
        if (photo == null && !mPhotoLoaded) {
            onSocialLoginError(SignUpEmailErrorTypes.getErrorReason(SignUpEmailErrorTypes.NO_IMAGE));
            return;
        }

        // Name and email are read only after validation passes; the email itself is not checked
        // here.
        name = signUpName.getText().toString();
        emailId = signUpEmail.getText().toString();
        submitSignUpRequest();


    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The ids are tested one after another without else, but a view has only one id, so at
        // most one action runs per click.
        if (id == R.id.sign_in_camera || id == R.id.sign_in_camera_option_rl
                || id == R.id.sign_in_camera_imageview) {
            showPhotoChoiceDialog();
        }

        if (id == R.id.sign_in_fb_option) {
            callBacks.showProgress(true);
            loginWithFacebook();
        }


        if (id == R.id.sign_in_google_option) {
            callBacks.showProgress(true);
            // Google sign-in needs Play services. If they are unavailable, or signInWithGoogle
            // throws, an error is reported through onSocialLoginError, which also hides the
            // progress shown above.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())
                    == ConnectionResult.SUCCESS) {
                try {
                    signInWithGoogle();
                } catch (Exception w) {
                    onSocialLoginError(getResources().getString(R.string.social_google_internal_error));
                }

            } else
                onSocialLoginError(getResources().getString(R.string.social_google_error));
        }

        if (id == R.id.sign_up_button) {
            callBacks.showProgress(true);
            validateAndSubmit();
        }

        if (id == R.id.sign_up_modify_phone_number) {
            changePhoneNumber();
        }

        if (id == R.id.btn_manual_signup) {
            mManualSignupContainer.setVisibility(View.VISIBLE);
            mSocialSignupContainer.setVisibility(View.GONE);
            logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                    .setScreenName2(Screen.onboarding_profile_screen.toString())
                    .setUiElementName2(UiElement.manual_signup_button.toString())
                    .setDescriptionKey2(Description.open_profile_details_screen.toString()));
        }
    }

    private void changePhoneNumber() {
        Navigator.openPhoneVerification((Context) getActivity());
        // The hosting activity is closed after phone verification is opened, so the flow continues
        // from that screen rather than returning here.
        getActivity().finish();
    }

    @Override
    protected void onSocialLoginSuccess(Bundle socialResponse) {
        Logger.a(TAG, "on social login success");
        callBacks.showProgress(false);
        mManualSignupContainer.setVisibility(View.VISIBLE);
        mSocialSignupContainer.setVisibility(View.GONE);
        // Missing keys in the social response become empty strings, so the later setText and
        // payload calls never get null from them.
        name = socialResponse.getString("social_Name", "");
        dob = socialResponse.getString("social_birthDay", "");
        socialMediaID = socialResponse.getString("social_socialLink", "");
        gender = socialResponse.getString("social_gender", "");
        emailId = socialResponse.getString("social_email", "");
        String url = socialResponse.getString("social_profileImage", "");

        // The social picture is fetched as a Bitmap and written as JPEG at quality 70 to
        // _profile_img.jpg in the app's private files directory, replacing any earlier file.
        // selFile then points at it for upload and mPhotoLoaded lets validation pass. Write errors
        // are only printed, and both fields are left as they were.
        ImageLoader.load(getActivity(), url, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap loadedImage,
                                        GlideAnimation<? super Bitmap> glideAnimation) {

                final String FILENAME = "_profile_img.jpg";

                String path = getActivity().getFilesDir() + "/" + FILENAME;

                try {
                    FileOutputStream fos =
                            getActivity().openFileOutput(FILENAME,
                                    Context.MODE_PRIVATE);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    try {
                        loadedImage.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                        loadedImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    selFile = new File(getActivity().getFilesDir() + "/" + FILENAME);
                    mPhotoLoaded = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // The large view shows the picture loaded straight from the URL, separately from the copy
        // saved to disk above.
        signUpImageView.setVisibility(View.GONE);

        signUpImageViewLarge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.loadImage(getActivity(), signUpImageViewLarge, url);

        signUpName.setText(name);
        signUpEmail.setText(emailId);
    }

    @Override
    protected void onSocialLoginCancelled() {
        Logger.a(TAG, "On social login cancel");
        callBacks.showProgress(false);
        // An empty message makes the activity show its generic social error text.
        callBacks.onSignUpFailure(SignUpType.NEW_PROFILE, "");
        mPhotoLoaded = false;
    }

    @Override
    protected void onSocialLoginError(String errorMsg) {
        Logger.a(TAG, "on Social login Exce : " + errorMsg);
        callBacks.showProgress(false);
        callBacks.onSignUpFailure(SignUpType.NEW_PROFILE, errorMsg);
        // A message equal to "Please Enter Name", ignoring case, keeps mPhotoLoaded; any other
        // message clears it, so the next submit then needs a picked photo again.
        if (!errorMsg.equalsIgnoreCase("Please Enter Name")) mPhotoLoaded = false;
    }

    @Override
    protected void onProfilePhotoReady(Bitmap resource) {
        // Shows the chosen bitmap in the large view and hides the small camera button, matching
        // what the social-login path does.
        if (signUpImageViewLarge != null && resource != null)
            signUpImageViewLarge.setImageBitmap(resource);
        if (signUpImageView != null && signUpImageView.getVisibility() == View.VISIBLE)
            signUpImageView.setVisibility(View.GONE);
    }


    private void submitSignUpRequest() {
        SignUpPayLoad signUpPayLoad = new SignUpPayLoad();
        signUpPayLoad.setName(name);
        signUpPayLoad.setEmail(emailId);
        // The device id sent is the Settings.Secure ANDROID_ID value.
        signUpPayLoad.setDeviceID(Settings.Secure.getString(getActivity().
                getContentResolver(), Settings.Secure.ANDROID_ID));
        // The phone number comes from preferences and is empty if none is stored.
        signUpPayLoad.setMobileNumber(PreferenceHelper.getString(getActivity(), PrefKey.USER_PHONE_NO, ""));
        signUpPayLoad.setRole("User");
        signUpPayLoad.setSocialMediaId(socialMediaID);
        // The flag is sent as the string "1" or "0".
        signUpPayLoad.setIsCloveUser(mIsCloveUser ? "1" : "0");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter sends an empty phone BLE id, and a null device
        // address is sent as an empty string.
        signUpPayLoad.setBleId(bluetoothAdapter == null ? "" : bluetoothAdapter.getAddress());
        signUpPayLoad.setCloveDeviceBleId(mBleDeviceAddress == null ? "" : mBleDeviceAddress);
        signUpPayLoad.setVerificationCode(mVerificationCode);
        signUpPayLoad.setGcmRegKey(PreferenceHelper.getString(getActivity(), PrefKey.FCM_REGISTRATION_ID, ""));

        // The payload is sent as JSON along with the mode, the existing user id (null for a new
        // profile), the image file and the host's callbacks, so the service can report to the
        // hosting activity.
        SignUpService signUpService = new SignUpService(getActivity(), mSignupType,
                new Gson().toJson(signUpPayLoad), mExistingUserId, selFile, callBacks);
        signUpService.startSignUp();
    }


    /**
     * Draws the current gender as a three-way radio group: the matching icon gets
     * radio_button_with_tick and the other two get tick_box.
     */
    private void updateGenderViews() {
        String maleStr = getResources().getString(R.string.gender_male);
        String femaleStr = getResources().getString(R.string.gender_female);
        String wontSayStr = getResources().getString(R.string.gender_wontsay);

        if (!gender.equals(femaleStr) && !gender.equals(maleStr) && !gender.equals(wontSayStr)) {
            gender = "F";
        }

        Logger.a("Rowan", "Gender is " + gender);
        if (gender.equals(femaleStr)) {

            mGenderMaleIv.setImageResource(R.drawable.tick_box);
            mGenderWontDiscloseIv.setImageResource(R.drawable.tick_box);

            mGenderFemaleIv.setImageResource(R.drawable.radio_button_with_tick);
        } else if (gender.equals(maleStr)) {

            mGenderMaleIv.setImageResource(R.drawable.radio_button_with_tick);
            mGenderWontDiscloseIv.setImageResource(R.drawable.tick_box);

            mGenderFemaleIv.setImageResource(R.drawable.tick_box);
        } else if (gender.equals(wontSayStr)) {

            mGenderMaleIv.setImageResource(R.drawable.tick_box);
            mGenderWontDiscloseIv.setImageResource(R.drawable.radio_button_with_tick);

            mGenderFemaleIv.setImageResource(R.drawable.tick_box);
        }

    }


    @Override
    public String getScreenName() {
        return null;
    }


    /**
     * Maps the tapped option's id to the matching localized gender string and then redraws the
     * icons. Any other id keeps the current gender but still triggers the redraw.
     */
    class GenderOnClickListner implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            String maleStr = getResources().getString(R.string.gender_male);
            String femaleStr = getResources().getString(R.string.gender_female);
            String wontSayStr = getResources().getString(R.string.gender_wontsay);

            int id = v.getId();
            if (id == R.id.sign_in_female_rb)
                gender = femaleStr;
            else if (id == R.id.sign_in_male_rb)
                gender = maleStr;
            else if (id == R.id.sign_in_wont_disclose_rb)
                gender = wontSayStr;

            updateGenderViews();
        }
    }

}

/*
 * Runs phone-number verification for sign-up, or for replacing a stored number, depending on a
 * boolean intent extra read in onCreate. The phone entry fragment reports a number through
 * onPhoneSubmitted. Once the user confirms it, the code asks the server for a six-digit OTP,
 * queries the number's DND status and swaps in the OTP fragment. When that fragment reports a code
 * through onOtpSubmitted, sign-up looks the number up on the server and may offer to reuse or
 * remove the matching account, while the modify path sends a PUT with the new number. The fields
 * phoneNumber and verificationCode carry state between these asynchronous steps, and every request
 * is tagged with logTag so onStop can cancel them together.
 */
package lanvivel.commons.phonevalid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.model.entities.AppReferrerDataModel;
import lanvivel.commons.model.server.UserDataModel;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.ImageLoader;
import unnamed.ApiResponse2;
import unnamed.DndStatusResponse;
import unnamed.PhoneValidationListener;
import unnamed.ObjectResponseHandler;
import unnamed.PhoneVerificationInfo;
import unnamed.PhoneEntryFragment;
import unnamed.OtpVerificationFragment;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiRequest;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.AppUtils;

/**
 * Serves as the PhoneValidationListener for its fragments, which drive the flow by calling
 * onPhoneSubmitted, onOtpSubmitted and onResendOtp; all network calls and dialogs live in this
 * activity.
 */
public class PhoneValidationActivity extends CloveBaseActivity implements PhoneValidationListener {

    /**
     * Also serves as the Volley request tag for every request queued here, so the single cancelAll
     * call in onStop removes all of them at once.
     */
    private final String logTag = PhoneValidationActivity.class.getSimpleName();

    /**
     * Reassigned on every call to showInitialFragment; onCreate always calls it, so
     * onActivityResult can forward to it without a null check.
     */
    private PhoneEntryFragment phoneFragment;
    private ProgressBar progressBar;
    private Context context;

    /**
     * Set only after the OTP request succeeds, so the lookup, auth token, update and referral all
     * use the number the OTP was actually sent to.
     */
    private String phoneNumber;
    /**
     * Holds the last non-empty OTP the user submitted, or null after an empty submission; it feeds
     * the auth token, the update body and the result intent.
     */
    private String verificationCode;

    /**
     * Epoch milliseconds of the last back press that only showed the quit toast; the default of
     * zero puts the first press outside the window.
     */
    private long lastBackPressTime;

    /**
     * Width of the double-press window for leaving sign-up, in milliseconds.
     */
    private final int timeoutMillis = 3000;

    /**
     * Kept from the last phone submission so that a return to phone entry after an error or a
     * resend rebuilds the fragment from that data instead of a blank one.
     */
    PhoneVerificationInfo pendingVerification = null;

    /**
     * Points at the existing-user progress dialog so onStop can tell whether that lookup was still
     * in flight.
     */
    private ProgressDialog existingUserProgressDialog;
    /**
     * Set by onStop when it interrupts the existing-user lookup and cleared by onStart before the
     * lookup is repeated, so each interruption causes one retry.
     */
    private boolean isExistingUserCheckPending = false;

    /**
     * False for sign-up. True when a stored number is being replaced: this changes the toolbar
     * title, skips the back-press confirmation and routes a verified OTP to the update call
     * instead of the user lookup.
     */
    private boolean isModifyScenario = false;

    @Override
    public String getScreenName() {
        return Screen.onboarding_registration.toString();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_phone_valid);

        context = this;
        progressBar = (ProgressBar) findViewById(AppResources.id.progress_bar);

        Intent intent = getIntent();
        // A missing extra yields false, so launching without it runs the sign-up flow.
        isModifyScenario = intent.getBooleanExtra("is-modify-phone-number-scenario-key", false);

        showInitialFragment();
    }

    private void showInitialFragment() {

        if(isModifyScenario) {
            setToolbarTitle(AppResources.string.update_number);
        } else {
            setToolbarTitle(AppResources.string.sign_up);
        }

        hideToolbarBackButton();
        showToolbarDivider();

        // On first creation pendingVerification is still null, so a blank entry fragment is used.
        // After onPhoneSubmitted it is set, and any later return here through onResendOtp or an
        // error prefills the fragment.
        if (pendingVerification != null) {
            phoneFragment = PhoneEntryFragment.newInstanceWithPhone(pendingVerification, isModifyScenario);
            getSupportFragmentManager().beginTransaction().replace(AppResources.id.phone_valid_container,phoneFragment).commit();

        } else {
            phoneFragment = PhoneEntryFragment.newInstance(isModifyScenario);
            getSupportFragmentManager().beginTransaction().replace(AppResources.id.phone_valid_container, phoneFragment).commit();
        }
    }

    /**
     * Passes the number under the bundle key the OTP fragment reads; this runs only after the DND
     * status call has parsed a response.
     */
    private void showVerifyFragment(String phoneNo) {

        setToolbarTitle(AppResources.string.verify);
        hideToolbarBackButton();

        OtpVerificationFragment verifyFragment = OtpVerificationFragment.newInstance();
        Bundle bundleArgs = new Bundle();
        bundleArgs.putString("CLoveAppValidPhoneNo", phoneNo);
        verifyFragment.setArguments(bundleArgs);
        // This runs from a network callback that can arrive after the activity has saved its
        // state. There commit() would throw IllegalStateException, while commitAllowingStateLoss
        // still applies the transaction, though it may not survive a restore.
        getSupportFragmentManager().beginTransaction().replace(AppResources.id.phone_valid_container, verifyFragment).commitAllowingStateLoss();
    }

    @Override
    public void onPhoneSubmitted(String mobileNumber, PhoneVerificationInfo phoneVerificationInfo) {

        // Stored before the dialog appears, so a later return to phone entry keeps the submitted
        // data even if the user cancels.
        pendingVerification = phoneVerificationInfo;

        showConfirmDialog(mobileNumber);
    }

    private void showConfirmDialog(final String phone) {

        // In the modify flow, entering the number already saved in preferences ends here with a
        // toast: no dialog and no OTP request.
        if(isModifyScenario) {
            if(phone.equals(AppPreferences.getPhoneNumber(this))) {
                makeToast(this, "Entered phone number is same as existing one. No Change required", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.generic_yes_no_dialog_layout);

        Button yesButton = (Button) dialog.findViewById(AppResources.id.dialog_yes_button);
        Button noButton = (Button) dialog.findViewById(AppResources.id.dialog_no_button);
        TextView messageTextView = (TextView) dialog.findViewById(AppResources.id.dialog_message_tv);

        yesButton.setText(AppResources.string.ok);
        noButton.setText(AppResources.string.cancel);

        // The confirmation string is a format with one placeholder, filled with the number and
        // then rendered as HTML so its markup shows as styling.
        String htmlText = String.format(getString(AppResources.string.mobile_number_confirmation_text), phone );
        messageTextView.setText(Html.fromHtml(htmlText));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK button starts the OTP request; cancel just closes the dialog and
                // leaves the entry fragment as it was.
                confirmPhoneNumber(phone);

                dialog.dismiss();

                logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.mobile_number_confirmation_dialog.toString()).setUiElementName2(UiElement.ok_button.toString()).setDescriptionKey2(Description.open_mobile_otp_verification_screen.toString()));
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.mobile_number_confirmation_dialog.toString()).setUiElementName2(UiElement.cancel_button.toString()).setDescriptionKey2(Description.dismiss_mobile_number_confirmation_dialog.toString()));
            }
        });

        dialog.show();

        // Logged when the dialog opens; it records the submit tap on the registration screen
        // rather than a tap inside the dialog.
        logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.onboarding_registration.toString()).setUiElementName2(UiElement.submit_button.toString()).setDescriptionKey2(Description.open_mobile_number_confirmation_dialog.toString()));
    }

    /**
     * A direct step between the dialog and sendOtp that adds no checks of its own.
     */
    private void confirmPhoneNumber(String phone) {
        sendOtp(phone);
    }

    @Override
    public void onOtpSubmitted(String code) {

        // This check also guards the referral call, so an empty or null code never reaches storage
        // or the server.
        if(!AppUtils.isNullOrEmpty(code)) {
            AppPreferences.saveUserOtp(this, code);
            // Must be set before checkExistingUser or updateExistingNumber runs, since both build
            // the auth token from it.
            verificationCode = code;
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.OTP_VERIFIED, "", "C3_verifyPhone", "activity");

            if(!isModifyScenario) {
                // Only sign-up writes the number here. The modify path writes it in
                // onPhoneNumberUpdated after the server accepts the change, so a failed update
                // leaves the old number stored.
                AppPreferences.savePhoneNumber(this, phoneNumber);

                checkExistingUser();
            } else {
                updateExistingNumber();
            }

            // These lines run right after the lookup or update is queued, not after it answers, so
            // the referral is sent whatever the server later replies. The stored referrer response
            // is parsed from JSON, and when the parse yields null no referral is sent.
            Gson gson = new Gson();
            AppReferrerDataModel appReferrerDataModel = gson.fromJson(AppPreferences.getAppReferrerDataResponse(this), AppReferrerDataModel.class);
            if (appReferrerDataModel != null) {
                AppPreferences.sendReferralWithCredentials(this, appReferrerDataModel.getReferrerData().getReferrerId(), phoneNumber, verificationCode);
            }

        } else {
            // Clearing the code, warning and going back to phone entry makes the user request a
            // new OTP.
            verificationCode = null;
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.OTP_REJECTED, "", "C3_verifyPhone", "activity");

            makeToastFromResource(context, AppResources.string.phone_verification_error, Toast.LENGTH_LONG).show();
            onResendOtp();
        }

    }

    /**
     * Passes results for request code 1010 down to the phone entry fragment.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code go only to the base class.
        if(requestCode == 1010) {
            phoneFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Check on the server if the phone number exists
     */
    private void checkExistingUser() {

        // Both callbacks cancel this dialog. onStop dismisses it and onStart repeats the lookup.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Connecting...", "Retrieving data for phone number " + phoneNumber);
        // Kept so onStop can find and dismiss this dialog if the activity stops mid-lookup.
        existingUserProgressDialog = progressDialog;

        String url = RequestManager.getInstance().getUrl("userbymobile/"+ phoneNumber);
        /**adding headers for Authentication**/
        Map<String, String> headersMap = new HashMap<String, String>();
        String encodedAuth = "";
        try {
            // Builds the credential from number and code. For 9876543210 and 123456, the UTF-8
            // bytes of "9876543210:123456" are Base64 encoded, and trim removes the line break
            // that Base64.DEFAULT appends. UTF-8 is always supported in Java, so the catch does
            // not run in practice. If it did, the header would carry an empty string and nothing
            // would be saved.
            encodedAuth = Base64.encodeToString((phoneNumber + ":" + verificationCode).getBytes("UTF-8"), Base64.DEFAULT).trim();
            // The saved token is read back later by the remove-user request, which has no code
            // available to rebuild it.
            AppPreferences.saveAuthToken(this, encodedAuth);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        headersMap.put("x-clove-auth-token", encodedAuth);

        ApiJsonRequestWithHeaders validateUserRequest = new ApiJsonRequestWithHeaders(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleSuccess(response);
                    }

                    public void handleSuccess(JSONObject response) {

                        progressDialog.cancel();

                        handleExistingUserResponse(response);
                    }
                }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                progressDialog.cancel();

                // getClass().equals matches the exact class only, so a subclass of
                // NoConnectionError or AuthFailureError falls to the generic branch. The
                // connection toast leaves the OTP screen in place.
                if(error.getClass().equals(NoConnectionError.class)) {
                    makeToastFromResource(PhoneValidationActivity.this, AppResources.string.checkyourinternet, Toast.LENGTH_LONG).show();
                } else if(error.getClass().equals(AuthFailureError.class)) {

                    // Invalid OTP is shown for every auth failure, whatever the error body holds.
                    if(error.networkResponse != null && error.networkResponse.data.length > 0) {
                        String str = new String(error.networkResponse.data);
                        try {
                            JSONObject errorObj = new JSONObject(str);

                            makeToast(PhoneValidationActivity.this, getString(AppResources.string.inavlid_otp), Toast.LENGTH_LONG).show();


                        } catch (Exception e) {
                            e.printStackTrace();
                            makeToast(PhoneValidationActivity.this, getString(AppResources.string.inavlid_otp), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        makeToast(PhoneValidationActivity.this, getString(AppResources.string.inavlid_otp), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Any other failure shows the verification error and returns to phone entry
                    // through onResendOtp.
                    showVerificationError();
                }

                Logger.log(logTag, "Volley Error for existing user retrieval : " + error);
            }
        }, headersMap);

        validateUserRequest.setTag(logTag);

        RequestManager.getInstance().addToRequestQueue(validateUserRequest);
    }

    /**
     * Parses the whole response into a generic wrapper whose data is a UserDataModel. Only the
     * status strings ERROR and OK are acted on; any other status takes neither branch.
     */
    private void handleExistingUserResponse(JSONObject response) {

        Gson gson = new Gson();
        Type typeToken = new TypeToken<ApiResponse2<UserDataModel>>(){}.getType();
        ApiResponse2<UserDataModel>  apiResponse = gson.fromJson(response.toString(), typeToken);

        // ERROR means the server has no account for this number, so the activity finishes with the
        // code and isExistingUser false.
        if(apiResponse.getStatus().equals("ERROR")) {
            // Treat this as a new user
            returnResult(false);

        } else if(apiResponse.getStatus().equals("OK")) {

            Logger.log(logTag, "Phone number "+phoneNumber+" exists!");

            UserDataModel userDataModel = apiResponse.getData();

            handleUserType(userDataModel);
        }
    }

    /**
     * Chooses the next dialog from the application type and the server's isExistingUser string.
     * For APPLICATION_TYPE_CLOVE the existing-user dialog always shows. For
     * APPLICATION_TYPE_CLOVENET, a value of "1" (compared case-insensitively) first shows the
     * downgrade prompt, and any other value goes straight to the existing-user dialog.
     */
    private void handleUserType(final UserDataModel userDataModel) {

        String isExistingUser = userDataModel.getIsExistingUser();
        Logger.log("Tag isExistingUser", isExistingUser);

        if(getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            showExistingUserDialog(userDataModel);
        } else {

            if(isExistingUser.equalsIgnoreCase("1")
                    && getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET){
                //This user is currently using clove-app and is trying to switch to clovenet-app
                showDowngradeDialog(userDataModel);
            } else if(!isExistingUser.equalsIgnoreCase("1")
                    && getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
                //User is currently in clovenet-app and register for the second time. Do not remove user from status server, just take consent, save user data and continue
                showExistingUserDialog(userDataModel);
            }
        }

    }

    /**
     * Shown only for the CLOVENET type when the server flags the user as existing. Yes leads to
     * the same existing-user dialog; No finishes the activity.
     */
    private void showDowngradeDialog(final UserDataModel userDataModel) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.generic_yes_no_dialog_layout);

        Button yesButton = (Button) dialog.findViewById(AppResources.id.dialog_yes_button);
        Button noButton = (Button) dialog.findViewById(AppResources.id.dialog_no_button);
        TextView messageTextView = (TextView) dialog.findViewById(AppResources.id.dialog_message_tv);

        yesButton.setText(AppResources.string.yes);
        noButton.setText(AppResources.string.no);

        AppUtils.setHtmlText(messageTextView, getString(AppResources.string.downgrade_user_prompt_text));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showExistingUserDialog(userDataModel);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // closeActivity only calls finish, so no result intent or verification code
                // reaches the caller, which sees the default RESULT_CANCELED.
                closeActivity();
            }
        });

        dialog.show();
    }


    /**
     * Offers to reuse the account found for the number and shows its picture and name. Yes caches
     * the server's user model and returns isExistingUser true. No opens the removal confirmation
     * with the account's own id and mobile number rather than the entered values.
     */
    private void showExistingUserDialog(final UserDataModel userDataModel) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.existing_user_yes_no_dialog);

        Button yesButton = (Button) dialog.findViewById(AppResources.id.dialog_yes_button);
        Button noButton = (Button) dialog.findViewById(AppResources.id.dialog_no_button);
        TextView messageTextView = (TextView) dialog.findViewById(AppResources.id.dialog_message_tv);
        ImageView userPicIv = (ImageView) dialog.findViewById(AppResources.id.existing_user_dialog_user_pic_iv);

        ImageLoader.loadImage(this, userPicIv, userDataModel.getDpUrl());

        yesButton.setText(AppResources.string.yes);
        noButton.setText(AppResources.string.no);

        // The prompt format takes two placeholders, filled in order with the verified number and
        // the account name.
        String htmlText = String.format(getString(AppResources.string.existing_user_prompt_text), phoneNumber, userDataModel.getName() );

        AppUtils.setHtmlText(messageTextView, htmlText);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /**
                 * Save the user details in cache
                 */
                AppPreferences.saveUserModel(getApplicationContext(), userDataModel);

                dialog.dismiss();
                returnResult(true);

                logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.onboarding_mobile_verification.toString()).setUiElementName2(UiElement.continue_button.toString()).setDescriptionKey2(Description.open_onboarding_watch_pairing_screen.toString()));
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showRemoveUserDialog(userDataModel.getId(), userDataModel.getMobileNumber());
                logEvent2(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.onboarding_mobile_verification.toString()).setUiElementName2(UiElement.cancel_button.toString()).setDescriptionKey2(Description.open_onboarding_watch_pairing_screen.toString()));
            }
        });

        dialog.show();
    }

    /**
     * Maps the running Application to one of the two known types. Any other type yields
     * UNSUPPORTED after logging, and so does an Application that is not a CloveCommonApplication,
     * because the cast then throws ClassCastException.
     */
    public CloveCommonApplication.ApplicationType getApplicationType() {

        CloveCommonApplication.ApplicationType applicationType = CloveCommonApplication.ApplicationType.UNSUPPORTED;

        try {
            if(((CloveCommonApplication) this.getApplication()).getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
                applicationType = CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE;
            } else if(((CloveCommonApplication) this.getApplication()).getApplicationType() == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET) {
                applicationType = CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVENET;
            } else {
                Logger.log(logTag, "Type : "+((CloveCommonApplication) this.getApplication()).getApplicationType()+ " not supported yet");
            }
        } catch (ClassCastException cce) {
            Logger.log(logTag, "Application class using CloveCommon module must extend CloveCommonApplication");
        }

        return applicationType;
    }


    /**
     * Confirms deletion of the server account before sign-up continues as a new user. Continue
     * sends a DELETE to removeUser carrying the account id, its mobile number and the stored auth
     * token. A reply goes to handleRemoveUserResponse; a failure shows either the connection toast
     * or the verification error.
     */
    private void showRemoveUserDialog(final String userId, final String mobileNumber) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(AppResources.string.removing_user));
        alertDialog.setMessage(getString(AppResources.string.removing_user_msg));
        alertDialog.setPositiveButton(getString(AppResources.string.continue_btn_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                // The progress bar stays visible until one of the two request callbacks hides it.
                showProgress(true);

                Logger.log(logTag, "Removing user " + mobileNumber);

                Map<String, String> headersMap = new HashMap<String, String>();
                // Read from preferences rather than rebuilt, because this callback has only the
                // account's id and number; checkExistingUser saved the token earlier in the same
                // flow.
                String authToken = AppPreferences.getAuthToken(PhoneValidationActivity.this);
                headersMap.put("x-clovenet-id", userId);
                headersMap.put("x-clovenet-mobileNumber", mobileNumber);
                headersMap.put("x-clove-auth-token", authToken);

                String url = RequestManager.getInstance().getUrl("removeUser");

                ApiJsonRequestWithHeaders removeUserRequest = new ApiJsonRequestWithHeaders(Request.Method.DELETE, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                handleSuccess(response);
                            }

                            public void handleSuccess(JSONObject response) {

                                showProgress(false);

                                handleRemoveUserResponse(response);
                            }
                        }, new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {

                        showProgress(false);

                        if(error.getClass().equals(NoConnectionError.class)) {
                            makeToastFromResource(PhoneValidationActivity.this, AppResources.string.checkyourinternet, Toast.LENGTH_LONG).show();
                        } else {
                            showVerificationError();
                        }

                        Logger.log(logTag, "Volley Error for removing user : " + error);
                    }
                }, headersMap);

                removeUserRequest.setTag(logTag);

                RequestManager.getInstance().addToRequestQueue(removeUserRequest);
            }
        });

        alertDialog.setNegativeButton(getString(AppResources.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = alertDialog.create();
        // Touching outside no longer dismisses it. The back key can still cancel it, since
        // setCancelable is left at its default.
        alert.setCanceledOnTouchOutside(false);

        // Showing a dialog for a finishing activity can throw a bad-window-token error, so the
        // dialog is skipped in that case.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * The status check uses contains, so any status string with OK in it counts as success and
     * finishes the activity as a new user. A missing status key throws JSONException and shows the
     * unexpected-error toast, and a status without OK takes no action.
     */
    private void handleRemoveUserResponse(JSONObject response) {

        if (response != null) {
            try {

                if(response.getString("status").contains("OK")) {
                    Logger.log(logTag, "User removal successful");
                    returnResult(false);
                }
            } catch (Exception e) {
                showErrorToast(AppResources.string.unexpected_error);
            }
        } else {
            showErrorToast(AppResources.string.unexpected_error);
        }

    }

    /**
     * Swallows any exception thrown while building or showing the toast, so a failure there never
     * escapes into the network callback that called it.
     */
    private void showErrorToast(int resId) {
        try {
            makeToastFromResource(this, resId,Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    /**
     * Packs the verified code and the existing-user flag into the result intent and finishes; this
     * is the only place the activity sets RESULT_OK.
     */
    private void returnResult(boolean isExistingUser) {
        Intent resultIntent = new Intent();

        resultIntent.putExtra("phone-verification-code-key", verificationCode);
        resultIntent.putExtra("is-existing-user-key", isExistingUser);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * This will reload the initial fragment(phone valid fragment)
     * with the option to edit the phone number.
     */
    @Override
    public void onResendOtp() {
        // Repeats the setup onCreate uses for the first screen, including the prefill from
        // pendingVerification; showVerificationError and an empty OTP both come through here.
        showInitialFragment();
    }

    /**
     * If cancelled, confirm and close activity
     */
    @Override
    public void onBackPressed() {

        // The modify flow goes back at once; only sign-up asks for a second press.
        if(isModifyScenario) {
            super.onBackPressed();
            return;
        }

        // Worked example: a first press at 10,000 ms stores 10,000. A second press at 12,000
        // exits, because 10,000 + 3,000 = 13,000 is later. One at 14,000 fails the check, shows
        // the toast again and restarts the window from 14,000.
        if( lastBackPressTime + timeoutMillis > System.currentTimeMillis() ) {
            showProgress(false);
            super.onBackPressed();
            return;
        }

        makeToastFromResource(this, AppResources.string.quit_setup_toast_message, Toast.LENGTH_SHORT).show();

        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Shows a short error toast and returns to phone entry. Any exception is swallowed, including
     * the IllegalStateException that commit() in showInitialFragment throws when a callback
     * arrives after the activity has saved its state.
     */
    private void showVerificationError() {

        try {
            makeToastFromResource(this, AppResources.string.phone_verification_error,Toast.LENGTH_SHORT).show();
            onResendOtp();
        } catch (Exception e) {

        }
    }

    /**
     * Sends an otp to the given phone number
     *
     * @param phoneNumber phone number to send the otp to
     */
    private void sendOtp(final String phoneNumber) {

        // Hidden again in both callbacks; the DND check that follows runs without the bar.
        showProgress(true);

        // Captured for the success callback, which copies it into the field only once the server
        // accepts the request.
        final String phone = phoneNumber;
        JSONObject root = new JSONObject();

        try {
            root.put("mobileNumber", phoneNumber);
            // Asks the server for a code six digits long.
            root.put("otpLength", 6);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest sendOtpRequest = new ApiRequest(Request.Method.POST, RequestManager.getInstance().getUrl("auth/otp"), root,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleSuccess(response);
                    }

                    public void handleSuccess(JSONObject response) {

                        showProgress(false);


                        // Success needs only a non-null parse of the body, whose fields are not
                        // inspected. On success the number is committed to the field, OTP_SENT is
                        // logged and the DND lookup starts, which in turn shows the OTP screen.
                        ObjectResponseHandler objectResponseHandler = new Gson().fromJson(response.toString(),ObjectResponseHandler.class);

                        if(objectResponseHandler != null) {
                            Logger.log(logTag, "Server: Phone verification initiated");
                            PhoneValidationActivity.this.phoneNumber = phone;
                            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.OTP_SENT, "", "C2_EnterPhone", "activity");

                            // Inside this callback phoneNumber resolves to the method's final
                            // parameter, which shadows the field, so it holds the same value as
                            // phone.
                            checkDndStatus(phoneNumber);
                        } else {
                            Logger.log(logTag, "On successful , but no data to process");
                            showVerificationError();
                        }
                    }
                }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                showProgress(false);

                Logger.log(logTag, "On Error Response : " + error.getMessage());

                // A connection error only shows a toast and leaves the entry screen as it is;
                // other errors go back to phone entry through showVerificationError.
                if(error.getClass().equals(NoConnectionError.class)) {
                    makeToastFromResource(PhoneValidationActivity.this, AppResources.string.checkyourinternet, Toast.LENGTH_LONG).show();
                } else {
                    showVerificationError();
                }

                // Logged for every failure, connection errors included.
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "phoneNoVerification/", "C2_EnterPhone", "activity");
            }
        });

        sendOtpRequest.setTag(logTag);

        RequestManager.getInstance().addToRequestQueue(sendOtpRequest);
    }

    /**
     * Runs after the OTP has been sent and before the OTP screen appears, so an error here keeps
     * the user on phone entry even though a code was sent.
     */
    private void checkDndStatus(final String phoneNumber) {

        String url = RequestManager.getInstance().getUrl("telephone/dnd/" + phoneNumber + "/status");



        ApiRequest dndStatusRequest = new ApiRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleSuccess(response);
                    }

                    public void handleSuccess(JSONObject response) {

                        DndStatusResponse dndStatusResponse = new Gson().fromJson(response.toString(),DndStatusResponse.class);

                        if(dndStatusResponse != null) {
                            Logger.log(logTag, "Server: Phone verification initiated");
                            // Stores again the same number that sendOtp already set; the parameter
                            // shadows the field here too.
                            PhoneValidationActivity.this.phoneNumber = phoneNumber;

                            // Only a WHITELIST status, compared case-insensitively, writes false
                            // to IS_DND_ACTIVE_FOR_THE_USER. Any other status, or a null data
                            // object, leaves the stored flag as it was. The OTP screen is shown in
                            // every parsed case.
                            if(dndStatusResponse.getData() != null && dndStatusResponse.getData().getStatus().equalsIgnoreCase("WHITELIST")) {
                                PreferenceHelper.putValue(PhoneValidationActivity.this, PrefKey.IS_DND_ACTIVE_FOR_THE_USER, false);
                            }


                            showVerifyFragment(phoneNumber);
                        } else {
                            Logger.log(logTag, "On successful , but no data to process");
                            showVerificationError();
                        }
                    }
                }, new Response.ErrorListener() {

            // A NoConnectionError shows the connection toast. Any other error shows the
            // verification error and returns to phone entry.
            public void onErrorResponse(VolleyError error) {

                Logger.log(logTag, "On Error Response : " + error.getMessage());

                if(error.getClass().equals(NoConnectionError.class)) {
                    Toast.makeText(PhoneValidationActivity.this, AppResources.string.checkyourinternet, Toast.LENGTH_LONG).show();
                } else {
                    showVerificationError();
                }
            }
        });

        dndStatusRequest.setTag(logTag);

        RequestManager.getInstance().addToRequestQueue(dndStatusRequest);
    }

    /**
     * Toggles the activity's single progress bar; GONE rather than INVISIBLE, so it takes no
     * layout space while hidden.
     */
    private void showProgress(boolean showProgress) {
        if(showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Modify path after a verified OTP. It reads the currently stored number as the old one, then
     * rebuilds the auth token from the new number and code in the same Base64 "number:code" form
     * as checkExistingUser. The token must be saved before updatePhoneNumber runs, because that
     * method reads it back from preferences for its header; swapping the order would send whatever
     * token was stored before.
     */
    private void updateExistingNumber() {
        String oldNumber = AppPreferences.getPhoneNumber(getApplicationContext());
        String newNumber = phoneNumber;

        String encodedAuth = "";
        try {
            encodedAuth = Base64.encodeToString((phoneNumber + ":" + verificationCode).getBytes("UTF-8"), Base64.DEFAULT).trim();
            AppPreferences.saveAuthToken(this, encodedAuth);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        updatePhoneNumber(oldNumber, newNumber);
    }

    /**
     * Sends a PUT to updateUserPhoneNo with the stored user id, the new number and the OTP as
     * JSON, authenticated by the saved token. An ERROR status, a missing status or an exception
     * while reading the reply shows the unexpected-error toast and keeps the activity open.
     */
    private void updatePhoneNumber(String oldNumber, final String newNumber) {

        if(oldNumber.equals(newNumber)) {
            makeToast(this, "New phone number is same as existing one", Toast.LENGTH_SHORT).show();
        }

        String url = RequestManager.getInstance().getUrl("updateUserPhoneNo");

        JSONObject json = new JSONObject();

        try {
            json.put("userId", AppPreferences.getUserId(this));
            json.put("mobileNumber", newNumber);
            json.put("verificationCode", verificationCode);
            showProgress(true);
            Map<String, String> headersMap = new HashMap<String, String>();
            headersMap.put("x-clove-auth-token", AppPreferences.getAuthToken(PhoneValidationActivity.this));

            ApiJsonRequestWithHeaders updateUserPhoneNo = new ApiJsonRequestWithHeaders(Request.Method.PUT, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleSuccess(response);
                }

                public void handleSuccess(JSONObject response) {

                    showProgress(false);

                    try {

                        // The has check keeps get from throwing JSONException on a reply without a
                        // status key.
                        if (response != null && response.has("status")) {

                            // get returns an Object, and equals("OK") holds only when it is
                            // exactly the string OK, unlike the contains check used after user
                            // removal.
                            if(response.get("status").equals("OK")) {
                                Logger.log(logTag, "Phone number udpate successful");

                                onPhoneNumberUpdated(newNumber);
                            } else {
                                Logger.log(logTag, "Server returned ERROR as response "+response.get("message"));

                                makeToast(PhoneValidationActivity.this, getString(AppResources.string.unexpected_error), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Logger.log(logTag, "Server returned null");

                            makeToast(PhoneValidationActivity.this, getString(AppResources.string.unexpected_error), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Logger.log(logTag, e.toString());
                        makeToast(PhoneValidationActivity.this, getString(AppResources.string.unexpected_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {

                public void onErrorResponse(VolleyError error) {

                    showProgress(false);

                    Logger.log(logTag, "On Error Response : " + error.getMessage());

                    if(error.getClass().equals(NoConnectionError.class)) {
                        makeToast(PhoneValidationActivity.this, getString(AppResources.string.checkyourinternet), Toast.LENGTH_SHORT).show();
                    }

                    showVerificationError();
                }
            }, headersMap);

            updateUserPhoneNo.setTag(logTag);

            RequestManager.getInstance().addToRequestQueue(updateUserPhoneNo);

        } catch(Exception e) {
            Logger.log(logTag, e.toString());
        }
    }

    /**
     * Applies the change locally once the server accepts it: it updates the cached user model's
     * mobile number, then the stored phone number. The finally block finishes the activity even if
     * either write throws, with the exception only logged, and no result intent is set.
     */
    private void onPhoneNumberUpdated(String newNumber) {
        try {
            makeToast(this, "Phone number updated to " + newNumber, Toast.LENGTH_SHORT).show();

            UserDataModel userModel = AppPreferences.getUserModel(this);
            userModel.setMobileNumber(newNumber);
            AppPreferences.saveUserModel(this, userModel);

            AppPreferences.savePhoneNumber(this, newNumber);
        } catch (Exception e) {
            Logger.log(logTag, e.toString());
        } finally {
            closeActivity();
        }
    }

    /**
     * Cancels every request tagged with logTag; Volley does not deliver callbacks for cancelled
     * requests, so none of these handlers run after the stop. Only the existing-user lookup is
     * marked for retry, and an OTP, DND, removal or update request cancelled here is not resent.
     */
    @Override
    public void onStop() {
        RequestManager.getInstance().cancelAll(logTag);

        if (existingUserProgressDialog != null && existingUserProgressDialog.isShowing()) {
            existingUserProgressDialog.dismiss();
            isExistingUserCheckPending = true;
        }

        super.onStop();
    }

    /**
     * The flag is cleared before the retry, so a later onStart without a new stop does not repeat
     * the lookup. checkExistingUser then shows a fresh progress dialog and rebuilds the token from
     * the current fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isExistingUserCheckPending) {
            isExistingUserCheckPending = false;
            checkExistingUser();
        }
    }
}

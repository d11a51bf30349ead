/*
 * Base fragment that runs Facebook and Google sign-in and a take, pick and crop flow for the
 * profile photo, reporting results through abstract callbacks that subclasses implement. onCreate
 * must run first: it registers the Facebook callback and builds the Google options that
 * signInWithGoogle uses later. Both sign-in paths turn the provider's profile into a Bundle under
 * the BUNDLE_ keys and pass it to onSocialLoginSuccess. The photo flow goes from the choice dialog
 * through permission checks, then camera or gallery, then the crop screen, and ends with a JPEG
 * byte array in photo. The requestPer field is shared between the permission requests and
 * onRequestPermissionsResult, which resumes the flow under request codes 1 (camera) and 2
 * (gallery).
 */
package lanvivel.commons.social.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.social.SocialUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.RequestManager;

/**
 * A {@link SocialLoginFragment} provides a means to get profile data from
 * Facebook and Google and linking the photo upload UI, it
 * will take care of all Google and Facebook callbacks and provides the
 * abstract methods. {@link #onSocialLoginSuccess(Bundle)} will be called upon
 * successful retrieval of Facebook/Google profile data.
 * <p>
 * The implementation extending this calls {@link #signInWithGoogle()} or
 * {@link #loginWithFacebook()}; a cropped profile photo is kept in {@link #photo}.
 */
public abstract class SocialLoginFragment extends BaseFragment
        implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Keys of the Bundle given to onSocialLoginSuccess. The Facebook path always sets
     * BUNDLE_DISPLAY_NAME, which may be an empty string, and sets the other keys only when the
     * profile holds the field. The Google path always puts the email key, even when its value is
     * null.
     */
    protected final String BUNDLE_DISPLAY_NAME = "social_Name";
    protected final String BUNDLE_SOCIAL_EMAIL = "social_email";
    protected final String BUNDLE_SOCIAL_GENDER = "social_gender";
    protected final String BUNDLE_SOCIAL_BIRTHDAY = "social_birthDay";
    protected final String BUNDLE_SOCIAL_LINK = "social_socialLink";
    protected final String BUNDLE_PROFILE_IMAGE = "social_profileImage";

    private final String TAG = "CLOVE_NET FB Google";

    /**
     * Request codes that onActivityResult switches on. Any code that has no case of its own falls
     * through to the Facebook callbackManager, so a new activity request needs its own case.
     */
    private final int GOOGLE_SIGN_IN = 10001;
    private final int PROFILE_PIC_SIZE = 400;
    private final int ACTIVITY_SELECT_PHOTO = 0;
    private final int ACTIVITY_TAKE_PHOTO = 1;
    /**
     * File name under the app's private files directory where the cropped photo is written as
     * JPEG.
     */
    private final String profile_name = "_profile_img.jpg";

    /**
     * Created in onCreate and fed every activity result that no other case claims.
     */
    CallbackManager callbackManager;
    GoogleSignInOptions googleSignInOptions;
    GoogleApiClient googleApiClient;
    /**
     * After a crop, selFile first points at the crop output and is then moved to the private copy.
     * photo holds the quality-70 JPEG bytes and stays null until a crop succeeds.
     */
    protected File selFile;
    protected byte[] photo;
    private Context context;
    private String filePath;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Replaced with a new Bundle on every Google result, so no field carries over from an earlier
     * sign-in.
     */
    private Bundle googleBundleData;
    private static final int CAMERA_PERMISSION_REQUEST = 101;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback manager must exist before registerCallback below, and later receives the
        // Facebook login result through onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        context = getActivity();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A successful login only yields a token, so the profile is fetched with
                        // an asynchronous Graph "me" request. If parsing returns null (a
                        // JSONException, for example when "id" is absent), the result is reported
                        // as a cancellation rather than an error.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                (object, response) -> {
                                    final Bundle data = parseFacebookProfile(object);
                                    if (data != null) {
                                        Logger.i(TAG, "Data Recieved Successfully , Need to process it");
                                        onSocialLoginSuccess(data);
                                    } else {
                                        Logger.i(TAG, "Some problem in processing the Data");
                                        onSocialLoginCancelled();
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // These fields match the keys read in parseFacebookProfile. The
                        // concatenation gives "email,gender" with no space.
                        parameters.putString("fields", "id, first_name, last_name, email," +
                                "gender, birthday, link");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Logger.i(TAG, "On Login Cancelled");
                        onSocialLoginCancelled();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Logger.i(TAG, "On Face Book Exception ");
                        // A null exception is passed on as an empty message.
                        onSocialLoginError(error != null ? error.getMessage() : "");

                    }
                });

        // Requests email and basic profile. signInWithGoogle builds its client from these options,
        // so it depends on onCreate having run.
        googleSignInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .build();

    }

    /**
     * Gets the decoded cropped bitmap. It is called before photo is assigned, so photo still holds
     * the previous value (null on the first crop) while this runs.
     */
    protected abstract void onProfilePhotoReady(final Bitmap bitmap);

    @Override
    public void onStart() {
        super.onStart();
        Logger.i(TAG, "on Start Social");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.i(TAG, "On Stop Social ");

    }

    /**
     * Gets the Bundle keyed by the BUNDLE_ constants, from either provider.
     */
    protected abstract void onSocialLoginSuccess(final Bundle userDetails);

    protected abstract void onSocialLoginError(final String error);

    protected abstract void onSocialLoginCancelled();

    /**
     * Choices are matched by their label text, so changing a label means changing the matching
     * equals check too. The camera option needs either a back or a front camera feature; if the
     * device has neither, it shows a toast and closes the dialog.
     */
    public void showPhotoChoiceDialog() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder
                (getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals("Take Photo")) {
                PackageManager pmanager = getActivity().getPackageManager();
                if (!pmanager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                        && !pmanager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    CloveBaseActivity.
                            makeToastFromResource(getActivity(), AppResources.string.social_camera_error,
                                    Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
                    checkCameraPermissionAndCapture();
                    dialog.dismiss();
                }
            } else if (items[item].equals("Choose from Library")) {
                openGalleryPicker();
                dialog.dismiss();
            } else if (items[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Holds the permissions still missing from the latest request, in the order they were asked
     * for; the result handler reads it.
     */
    private String[] requestPer;

    /**
     * On API 23 and up, a missing READ_EXTERNAL_STORAGE either shows a dialog that sends the user
     * to app settings (when a rationale is due) or is requested under code 2. In both cases the
     * picker is not opened here. Below API 23 the picker opens directly.
     */
    public void openGalleryPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Take read storage permission

            requestPer = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPer = PermissionHelper.getMissingPermissions(getContext(), requestPer);
            if (requestPer.length > 0) {
                if (getActivity().shouldShowRequestPermissionRationale(requestPer[0])) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(AppResources.string.permission_ext_storage_title)
                            .setMessage(AppResources.string.permission_ext_storage_message)
                            .setPositiveButton(AppResources.string.string_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openAppSettings(getContext());

                                }
                            }).create().show();
                } else {
                    requestPermissions(requestPer,
                            2);
                }

            } else {
                // ACTION_PICK on the internal images content URI, limited to image MIME types. The
                // result arrives under ACTIVITY_SELECT_PHOTO.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, ACTIVITY_SELECT_PHOTO);
            }

        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, ACTIVITY_SELECT_PHOTO);

        }
    }

    /**
     * Camera capture needs storage write and camera permissions. getMissingPermissions keeps only
     * the missing ones, so requestPer can hold one or two entries; for example, with storage
     * granted it is [CAMERA] and has length 1.
     */
    public void checkCameraPermissionAndCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPer = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
            requestPer = PermissionHelper.getMissingPermissions(getContext(), requestPer);

            ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (requestPer.length > 0) {
                // A due rationale for either missing permission shows the settings dialog instead
                // of requesting; only when neither is due are they requested under code 1.
                if (getActivity().shouldShowRequestPermissionRationale(requestPer[0])) {
                    new AlertDialog.Builder(context)
                            .setTitle(AppResources.string.camera_storage_permission_need_title)
                            .setMessage(AppResources.string.camera_storage_permission_need_message)
                            .setPositiveButton(AppResources.string.string_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openAppSettings(getContext());

                                }
                            }).create().show();
                  }
                else if(requestPer.length > 1 && getActivity().shouldShowRequestPermissionRationale(requestPer[1]))
                {
                    new AlertDialog.Builder(context)
                            .setTitle(AppResources.string.camera_storage_permission_need_title)
                            .setMessage(AppResources.string.camera_storage_permission_need_message)
                            .setPositiveButton(AppResources.string.string_ok, (dialog, which) -> AppUtils.openAppSettings(getContext())).create().show();
                }
                else{
                    requestPermissions(requestPer,1);
                }

            } else {
                launchCameraCapture();
            }

        } else {
            launchCameraCapture();
        }

    }

    /**
     * The camera writes the full image to SocialUtils' temp file. From API 24 a file URI cannot be
     * shared with another app, so a FileProvider content URI is built with the configured
     * authority. onActivityResult reopens the same temp file for cropping, so both must resolve to
     * the same path.
     */
    private void launchCameraCapture()
    {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider
                    .getUriForFile(context, getString(AppResources.string.file_provider_authority),
                            SocialUtils.getImageTempFile(context)));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(SocialUtils
                    .getImageTempFile(getActivity())));
        }
        startActivityForResult(intent, ACTIVITY_TAKE_PHOTO);
    }

    /**
     * Any cached Google account is signed out first so the account chooser shows every time. The
     * result comes back under GOOGLE_SIGN_IN. The analytics tap event is logged whatever the
     * outcome.
     */
    protected void signInWithGoogle() {
        mGoogleSignInClient =
                GoogleSignIn.getClient(getContext(), googleSignInOptions);
        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            mGoogleSignInClient.signOut();
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN);

        } else {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN);

        }

        CloveAnalyticsModel analyticsModel = CloveAnalyticsModel.create()
                .setScreenName2(Screen.onboarding_profile_screen.toString())
                .setUiElementName2(UiElement.google_button.toString())
                .setDescriptionKey2(Description.open_google_login_intent.toString());

        logEvent(CloveAnalyticsEvent.TAP, analyticsModel);
    }

    protected void loginWithFacebook() {
        // Logging out first forces a fresh login that asks for public_profile, email and
        // user_birthday. The result is routed to callbackManager by the default case of
        // onActivityResult.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(SocialLoginFragment.this,
                Arrays.asList("public_profile", "email", "user_birthday"));

        CloveAnalyticsModel analyticsModel = CloveAnalyticsModel.create()
                .setScreenName2(Screen.onboarding_profile_screen.toString())
                .setUiElementName2(UiElement.facebook_button.toString())
                .setDescriptionKey2(Description.open_facebook_login_intent.toString());

        logEvent(CloveAnalyticsEvent.TAP, analyticsModel);

    }

    /**
     * "id" is required: if it is missing, getString throws and the method returns null. Display
     * name joins first and last name with a space, so only "last_name" = "Lee" gives " Lee", and
     * neither field gives "". Gender is trimmed and lower-cased: " Male" maps to the male
     * resource, and any value other than male or female maps to the won't-say resource. Birthday
     * and link are copied as they are.
     */
    private Bundle parseFacebookProfile(JSONObject object) {
        final String male = getResources().getString(AppResources.string.gender_male);
        final String female = getResources().getString(AppResources.string.gender_female);
        final String other = getResources().getString(AppResources.string.gender_wontsay);
        try {
            Bundle userDetails = new Bundle();
            String id = object.getString("id");
            try {
                // The picture URL is built from the user id through RequestManager. A malformed
                // URL just leaves out the image key.
                URL profile_pic = new URL(
                        RequestManager.getInstance().getUrl(id + "/picture?type=large"));
                Logger.d(TAG, profile_pic.toString());
                userDetails.putString(BUNDLE_PROFILE_IMAGE, profile_pic.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            String displayName = "";
            if (object.has("first_name")) {
                displayName = object.getString("first_name");
            }
            if (object.has("last_name")) {
                displayName = displayName + " " + object.getString("last_name");
            }
            userDetails.putString(BUNDLE_DISPLAY_NAME, displayName);
            if (object.has("email")) {
                userDetails.putString(BUNDLE_SOCIAL_EMAIL, object.getString("email"));
            }
            if (object.has("gender")) {
                String gender = other;
                if (object.getString("gender").trim().toLowerCase().equals("male")) {
                    gender = male;
                } else if (object.getString("gender").trim().toLowerCase().equals("female")) {
                    gender = female;
                }
                userDetails.putString(BUNDLE_SOCIAL_GENDER, gender);
            }
            if (object.has("birthday")) {
                String birthday = object.getString("birthday");
                userDetails.putString(BUNDLE_SOCIAL_BIRTHDAY, birthday);
            }
            if (object.has("link")) {
                userDetails.putString(BUNDLE_SOCIAL_LINK, object.getString("link"));
            }
            return userDetails;
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * A null account shows a toast and returns without calling any callback. The Google account
     * id, not a URL, is stored under BUNDLE_SOCIAL_LINK. Display name and photo URL are added only
     * when they are non-empty.
     */
    private void buildGoogleProfileBundle(GoogleSignInAccount signInAccount) {
        googleBundleData = new Bundle();
        if (signInAccount == null) {
            CloveBaseActivity.makeToastFromResource(getActivity(),
                    AppResources.string.social_googleplus_profile_error,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String emailAddress = signInAccount.getEmail();

        googleBundleData.putString(BUNDLE_SOCIAL_EMAIL, emailAddress);
        GoogleSignInAccount acct = signInAccount;
        if (acct != null) {
            String personName = acct.getDisplayName();

            if (!AppUtils.isNullOrEmpty(personName)) {
                googleBundleData.putString(BUNDLE_DISPLAY_NAME, personName);
            }
            String personId = acct.getId();
            Uri personPhoto = acct.getPhotoUrl();
            if (personPhoto != null && !AppUtils.isNullOrEmpty(personPhoto.toString())) {
                googleBundleData.putString(BUNDLE_PROFILE_IMAGE, personPhoto.toString());
            }
            if (!AppUtils.isNullOrEmpty(personId)) {
                googleBundleData.putString(BUNDLE_SOCIAL_LINK, personId);
            }
            onSocialLoginSuccess(googleBundleData);
        } else {
            onSocialLoginError("Unable to signin");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Logs every result before it is dispatched, which helps trace which request code a result
        // carried.
        Logger.i(TAG, "req code : " + requestCode + "result code : " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The image is read back from the temp file passed as EXTRA_OUTPUT rather than
                    // from data. The crop size is 280 by 210 dp in pixels, which matches the 4:3
                    // ratio; at density 2 that is 560 by 420 px.
                    CropImage.activity(Uri.fromFile(SocialUtils.getImageTempFile(getActivity().getApplicationContext())))
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setRequestedSize(AppUtils.dpToPx(getActivity(), 280),
                                    AppUtils.dpToPx(getActivity(), 210))
                            .setAspectRatio(4, 3)
                            .start(getActivity());


                }

                break;
            case ACTIVITY_SELECT_PHOTO:
                // A null data intent is only logged, and a non-OK result with data does nothing.
                if (data != null) {

                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            CropImage.activity(data.getData())
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAspectRatio(4, 3)
                                    .setRequestedSize(AppUtils.dpToPx(getActivity(), 280),
                                            AppUtils.dpToPx(getActivity(), 210))
                                    .start(getActivity());


                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage());
                        }


                    }

                } else Logger.e(TAG, "data == null");
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // On success, the decoded crop is compressed twice at JPEG quality 70: into the
                // private file, which MODE_PRIVATE overwrites, and into an in-memory buffer. The
                // file stream is closed in finally. Any exception is printed, and photo keeps its
                // old value.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        filePath = result.getUri().getPath();

                        selFile = new File(filePath);
                        Bitmap selectedBitmap =
                                SocialUtils.decodeSampledBitmap(selFile);
                        FileOutputStream filePhoto = getActivity().openFileOutput(
                                profile_name,
                                Context.MODE_PRIVATE);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        try {
                            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, filePhoto);
                            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                            filePhoto.flush();
                        } finally {
                            filePhoto.close();
                        }
                        // Order matters: the callback runs first, then photo gets the new bytes,
                        // and selFile is moved to the private copy.
                        onProfilePhotoReady(selectedBitmap);
                        photo = stream.toByteArray();
                        selFile = new File(getActivity().getFilesDir() + "/" +
                                profile_name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
                break;
            case GOOGLE_SIGN_IN:

                // The account is read and the profile Bundle built before the client signs out, so
                // the next sign-in again starts with no cached account.
                handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));

                if (mGoogleSignInClient != null)
                    mGoogleSignInClient.signOut();
                break;


            default:
                // Every other code reaches the Facebook callbackManager, including the request
                // code that Facebook login uses.
                callbackManager.onActivityResult(requestCode, resultCode, data);

        }

    }
    /**
     * getResult throws ApiException when sign-in fails or is cancelled. onSignInAccount then
     * receives null and acts only on a non-null account, so no abstract callback fires in that
     * case.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account =
                    completedTask.getResult(ApiException.class);

            onSignInAccount(account);

        } catch (ApiException e) {

            Logger.w(TAG, "signInResult:failed code=" + e.getLocalizedMessage());

            onSignInAccount(null);
        }
    }

    private void onSignInAccount(GoogleSignInAccount account) {
        if (account != null) {
            buildGoogleProfileBundle(account);
        }
    }

    /**
     * The error message and code are joined with no separator; a message "Error" with code 7 gives
     * "Error7", and a null message becomes "null".
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        onSocialLoginError(connectionResult.getErrorMessage() + connectionResult.getErrorCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera request: with two results, the first two must both be granted; with a single
        // result, it must be granted. Any denial returns without capturing.
        if (requestCode == 1) {
            if(requestPer == null)
                return;
            if (grantResults.length > 1) {
                for (int i = 0; i < 2; i++) {
                    // Check if request is granted or not
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        //Not granted
                        return;

                    }
                }
                launchCameraCapture();
            } else if (grantResults.length == 1 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                launchCameraCapture();
        }
        }
        else if(requestCode == 2)
        {
            // Gallery request: the picker opens only if the first result is granted; a denial does
            // nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, ACTIVITY_SELECT_PHOTO);
            }
        }
    }

}

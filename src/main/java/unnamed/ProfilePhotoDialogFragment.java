/*
 * Custom-styled dialog that offers camera or gallery as the source of a new profile photo. A tap
 * on either icon logs an analytics tap, starts the matching flow and dismisses the dialog. From
 * API 23 each flow first narrows its permission list to the ones still missing: if any remain it
 * either shows a rationale dialog leading to the app settings or asks the system for them, and if
 * none remain it starts the capture or pick activity. Both activities are started on
 * getActivity(), so the hosting activity's onActivityResult receives the result, with request code
 * 1 for the camera and 0 for the gallery.
 */
package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.social.SocialUtils;

public class ProfilePhotoDialogFragment extends DialogFragment implements View.OnClickListener{

    private static final String TAG = "al";

    /**
     * Shared by both flows and overwritten with the still-missing subset before each check.
     */
    private String[] permissions;
    private final int cameraOption = 0;
    private final int galleryOption = 1;
    private ImageView cameraButton;
    private ImageView galleryButton;
    /**
     * Set to the activity in onCreateView; the rationale dialogs, the settings shortcut and the
     * camera file URI use it, so both flows rely on the view having been created.
     */
    private Context context;

    public static ProfilePhotoDialogFragment newInstance() {
        return new ProfilePhotoDialogFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // setStyle takes effect only if called before the dialog is built, which happens after
        // onCreate.
        setStyle(STYLE_NORMAL, AppResources.style.CustomDialog);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window dialog = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = dialog.getAttributes();
        // Width and height come from dimension resources passed through AppUtils.dpToPx and are
        // applied to the dialog window before the content is inflated.
        layoutParams.width = AppUtils.dpToPx(getActivity(), (int)getResources().getDimension(AppResources.dimen.profile_dialog_width));
        layoutParams.height = AppUtils.dpToPx(getActivity(), (int)getResources().getDimension(AppResources.dimen.profile_dialog_height));
        dialog.setAttributes(layoutParams);

        context = getActivity();
        // Inflated with no parent, so the window size set above decides the dialog's size rather
        // than the XML root's layout params.
        return inflater.inflate(AppResources.layout.profile_selection_layout, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This dialog may be closed with the back key.
        getDialog().setCancelable(true);
        cameraButton     = (ImageView) view.findViewById(AppResources.id.select_camera);
        galleryButton = (ImageView) view.findViewById(AppResources.id.select_gallery);


        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == AppResources.id.select_camera) {

            PackageManager pm = getActivity().getPackageManager();

            // The camera counts as available if either the standard camera feature or the feature
            // named by the camera_package resource is present; otherwise only a toast is shown and
            // no event is logged.
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    || pm.hasSystemFeature(getString(AppResources.string.camera_package))) {
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Upload_New_Photo Camera",
                        "C12_home", "dialog");
                openCamera();
            } else {
                CloveBaseActivity.makeToastFromResource(getActivity(),
                        AppResources.string.social_camera_error, Toast.LENGTH_SHORT).show();
            }
            // Dismissed in both branches, once the flow has started or the error has been shown.
            getDialog().dismiss();

        } else if (id == AppResources.id.select_gallery) {

            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Upload_New_Photo Gallery",
                    "C12_home", "dialog");
            openGallery();
            getDialog().dismiss();
        }
    }

    /**
     * Opens the camera to take a photo, asking for the needed permissions first
     *
     */
    public void openCamera() {



        // Runtime permissions exist from API 23 (M); on older versions the capture intent is
        // launched straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

            // Keeps only the permissions PermissionHelper reports as not yet granted; an empty
            // result means the camera can be launched.
            permissions = PermissionHelper.getMissingPermissions(getContext(), permissions);

            int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);


            if (permissions.length > 0) {
                // A rationale dialog appears if the system says one is due for the first missing
                // permission or, when two are missing, the second; its OK button just opens the
                // app settings and requests nothing.
                if (getActivity().shouldShowRequestPermissionRationale(permissions[0])) {

                    AlertDialog mDialog = new AlertDialog.Builder(context)
                            .setTitle(AppResources.string.camera_storage_permission_need_title)
                            .setMessage(AppResources.string.camera_storage_permission_need_message)
                            .setPositiveButton(AppResources.string.string_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openAppSettings(context);
                                }
                            })
                            .create();
                    mDialog.show();

                } else if (permissions.length > 1 && getActivity().shouldShowRequestPermissionRationale(permissions[1])) {

                    AlertDialog mDialog = new AlertDialog.Builder(context)
                            .setTitle(AppResources.string.camera_storage_permission_need_title)
                            .setMessage(AppResources.string.camera_storage_permission_need_message)
                            .setPositiveButton(AppResources.string.string_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openAppSettings(context);
                                }
                            })
                            .create();
                    mDialog.show();
                }
                else {
                    // The fragment's own requestPermissions is used, so the answer for request
                    // code 1 goes to this fragment's onRequestPermissionsResult.
                    requestPermissions(permissions, 1);
                }
            }else {
                launchCameraIntent();
            }

        }else{
            launchCameraIntent();
        }
    }


    /**
     * Asks a camera app to write the full-size photo into SocialUtils' temp image file; from API
     * 24 that file is exposed through a FileProvider content URI under the authority from
     * file_provider_authority.
     */
    private void launchCameraIntent(){

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and above need a content URI from the FileProvider
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, getString(AppResources.string.file_provider_authority), SocialUtils.getImageTempFile(context)));
        } else {
            // Older versions accept a plain file URI
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(SocialUtils.getImageTempFile(getActivity())));
        }

        // Started on the activity, so the activity's onActivityResult gets request code 1, not
        // this fragment.
        getActivity().startActivityForResult(intent, 1);
    }

    /**
     * Opens the gallery to pick a photo, asking for the needed permission first
     *
     */
    public void openGallery() {


        // Same pattern as openCamera with read storage only and request code 2; the picker is
        // launched both when nothing is missing and below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            permissions = PermissionHelper.getMissingPermissions(getContext(), permissions);

            if (permissions.length > 0) {
                if (getActivity().shouldShowRequestPermissionRationale(permissions[0])) {

                    AlertDialog mDialog = new AlertDialog.Builder(context)
                            .setTitle(AppResources.string.permission_ext_storage_title)
                            .setMessage(AppResources.string.permission_ext_storage_message)
                            .setPositiveButton(AppResources.string.string_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openAppSettings(context);
                                }
                            })
                            .create();
                    mDialog.show();
                } else {
                    requestPermissions(permissions, 2);
                }
            }else {

                // Create the Intent for Image Gallery.
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                i.setType("image/*");
                // Request code 0 marks a gallery pick in the activity's onActivityResult.
                getActivity().startActivityForResult(i, 0);
            }
        }else{
            Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            i.setType("image/*");
            getActivity().startActivityForResult(i, 0);
        }
    }
}

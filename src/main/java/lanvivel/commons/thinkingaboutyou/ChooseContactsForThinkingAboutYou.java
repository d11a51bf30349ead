/*
 * Lets the user pick one phone contact as the recipient of a connection config and registers that
 * choice with the server. Contacts come from a session-wide cache or, when the cache is empty or
 * the refresh icon is tapped, from the device through RetrieveContactsTask. They are shown in a
 * filterable adapter that calls back onContactSelected. A valid pick opens a confirm dialog whose
 * OK button posts the contact to the thinkingAboutYou/config endpoint; on an OK status the
 * returned connection is saved to preferences, the connection list service is started and the
 * screen finishes. The onStart and settings-return paths first pass through
 * checkContactsPermission, which either asks for READ_CONTACTS or sends the user to app settings.
 */
package lanvivel.commons.thinkingaboutyou;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.AppSessionHolder;
import unnamed.PhoneNumberFormatter;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ApiResponse2;
import unnamed.ContactItem;
import unnamed.AppUtils;

/**
 * Implements TAUContactSelectInterface so the adapter can hand the tapped contact back through
 * onContactSelected.
 */
public class ChooseContactsForThinkingAboutYou extends CloveBaseActivity implements TAUContactSelectInterface {

    private static final String TAG = ChooseContactsForThinkingAboutYou.class.getSimpleName();

    /**
     * Passed to requestPermissions; onRequestPermissionsResult reads only grantResults and never
     * compares this code.
     */
    private static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 101;

    private RecyclerView mRecyclerView;
    Gson gson = new Gson();
    /**
     * Working list behind the adapter. On cached paths it is a new ArrayList filled from the
     * session cache; after a device load it is the same list object that was handed to the session
     * cache.
     */
    ArrayList<ContactItem> mContacts;

    ShowContactsForTAUSelectAdapter mShowContactsAdapter;
    private LinearLayoutManager mLayoutManager;

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private Button doneButton;

    /**
     * Stays null until the refresh icon is first tapped. RetrieveContactsTask uses that null to
     * decide whether to show the progress bar instead of relying on the spinning icon.
     */
    private RotateAnimation rotateAnim;

    private ImageView mRefresh;
    private SearchView mSearchContacts;
    /**
     * Request code for the app settings screen; onActivityResult ignores it and rechecks the
     * permission after any result.
     */
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 202;


    /**
     * Each valid tapped contact is appended, and nothing here ever clears the list, so its size
     * only grows.
     */
    private ArrayList<ContactItem> mSelectedContacts = new ArrayList<ContactItem>();
    /**
     * With a limit of 1, the first valid pick reaches the confirm dialog. Because the list keeps
     * growing, every later pick has size of at least 1 and opens the dialog too.
     */
    private int MAX_PRIVACY_CONTACTS = 1;

    @Override
    public String getScreenName() {
        return Screen.tau_specialone_invit.toString();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_choose_contacts_for_thinking_about_you);
        // Applies the no-action-bar style to the application context's theme rather than to this
        // activity's own theme.
        getApplicationContext().getTheme().applyStyle(AppResources.style.NoActionBar, true);
        mRecyclerView = (RecyclerView) findViewById(AppResources.id.notify_contacts_lv);
        mProgressBar = (ProgressBar) findViewById(AppResources.id.notify_contacts_progressbar);
        doneButton = (Button) findViewById(AppResources.id.done_button);
        mSearchContacts = (SearchView) findViewById(AppResources.id.configure_privacy_searchcontacts);
        mRefresh = (ImageView) findViewById(AppResources.id.refresh);
        mRefresh.setVisibility(View.VISIBLE);
        // Keeps the search field expanded instead of collapsed to an icon.
        mSearchContacts.setIconifiedByDefault(false);

        mSearchContacts.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String searchQuery) {

                if (mShowContactsAdapter != null) {
                    // The query is lower-cased with the device locale. Before contacts load the
                    // adapter is null, and the typed text is applied later when showContacts reads
                    // the query.
                    mShowContactsAdapter.filter(searchQuery.toLowerCase(Locale.getDefault()));
                }
                // Returning false leaves the default SearchView handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String searchQuery) {

                return false;
            }
        });

        mSearchContacts.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // A null filter clears the search so the full list shows again.
                mShowContactsAdapter.filter(null);
                return false;
            }
        });

        mToolbar = (Toolbar) findViewById(AppResources.id.tau_tool_bar);
        setToolbarTitle(AppResources.string.thinking_about_you);

        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Spins the icon around its own centre (pivot 0.5, 0.5 relative to itself), one
                // turn every 2000 ms, repeating until onContactsLoaded removes the animation from
                // the view.
                rotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnim.setInterpolator(new LinearInterpolator());
                rotateAnim.setDuration(2000);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                mRefresh.startAnimation(rotateAnim);

                CloveAnalyticsModel analyticsModel = CloveAnalyticsModel.create();
                analyticsModel.setScreenName2(Screen.tau_specialone_invit.toString());
                analyticsModel.setUiElementName2(UiElement.refresh_button.toString());
                analyticsModel.setDescriptionKey2(Description.refresh_contact_list.toString());
                logEvent2(CloveAnalyticsEvent.TAP, analyticsModel);

                // Reloads from the device even when the cache is filled. Since rotateAnim is now
                // set, onPreExecute skips the progress bar and the spinning icon is the only
                // loading cue.
                new RetrieveContactsTask(getApplicationContext()).execute();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        // Row size does not depend on content, so RecyclerView can skip relayout of itself when
        // items change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Returns early while READ_CONTACTS is missing. The list is then filled later from
        // onRequestPermissionsResult or onActivityResult.
        if (checkContactsPermission()) return;

        // A cached list avoids rescanning the device on each return to this screen; a null cache
        // starts a background load instead.
        ArrayList<ContactItem> contacts = AppSessionHolder.getInstance().getContacts();
        if (contacts == null) {
            new RetrieveContactsTask(this).execute();
        } else {
            mContacts = new ArrayList<>();
            mContacts.addAll(contacts);
            showContacts(mContacts);
        }
    }

    /**
     * Returns true when READ_CONTACTS is not granted, after either showing a rationale dialog
     * whose OK opens app settings for a result or requesting the permission directly. Returns
     * false once it is granted, so callers may read contacts.
     */
    private boolean checkContactsPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is set after an earlier denial, so in that case the user is sent
            // to settings rather than shown the system prompt again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(AppResources.string.need_permissions_text));
                builder.setMessage(getResources().getString(AppResources.string.need_contacts_permissions_message));
                builder.setPositiveButton(getResources().getString(AppResources.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        AppUtils.openAppSettingsForResult(ChooseContactsForThinkingAboutYou.this, SETTINGS_ACTIVITY_REQUEST_CODE);
                    }
                });

                // Avoids showing a dialog on an activity that is already finishing.
                if (!isFinishing()) {
                    builder.show();
                }
            } else {
                String permissions[] = {Manifest.permission.READ_CONTACTS};
                ActivityCompat.requestPermissions(this, permissions, READ_CONTACTS_PERMISSION_REQUEST_CODE);
            }
            return true;
        }
        return false;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar gives up its layout space.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onContactSelected(final ContactItem contactItem) {

        if (!AppUtils.isValidPhoneNumber(contactItem.getPhoneNumber())) {
            makeToast(this, String.format(getString(AppResources.string.invalid_phone_number), contactItem.getPhoneNumber()), Toast.LENGTH_LONG).show();
            return;
        }

        mSelectedContacts.add(contactItem);
        if (mSelectedContacts.size() >= MAX_PRIVACY_CONTACTS) {
            showConfirmDialog(contactItem);
        }
    }

    /**
     * Builds a custom dialog from the confirm layout. The message uses a first-time text when the
     * stored connection has no recipient name, and a change text otherwise.
     */
    private void showConfirmDialog(final ContactItem contact) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AppResources.layout.confirm_dialog);
        dialog.getWindow().setBackgroundDrawableResource(AppResources.drawable.dialog_bg);
        // The transparent ColorDrawable replaces the drawable resource set just above, so the
        // window background ends up transparent and only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        Button cancelButton = (Button) dialog.findViewById(AppResources.id.cancel);
        Button okButton = (Button) dialog.findViewById(AppResources.id.confirm);
        TextView tv = (TextView) dialog.findViewById(AppResources.id.msg);
        if (AppPreferences.getTauConnection(this).getRecipientName() == null) {
            tv.setText((String.format(getString(AppResources.string.tau_confirm_dialog_first_time), contact.getName())));
        } else {
            tv.setText(String.format(getString(AppResources.string.tau_confirm_dialog_msg), contact.getName()));
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before the request is sent, so it stays set even if the
                // request later fails.
                AppPreferences.setThinkingAboutYou(ChooseContactsForThinkingAboutYou.this, true);
                setProgressVisible(true);

                CloveAnalyticsModel analyticsModel = CloveAnalyticsModel.create();
                analyticsModel.setScreenName2(Screen.tau_specialone_change_confirm_dialog.toString());
                analyticsModel.setUiElementName2(UiElement.ok_button.toString());
                analyticsModel.setDescriptionKey2(Description.send_invite.toString());
                analyticsModel.addParameter(CloveAnalyticsModel.KEY.kh_parent_screen_name.toString(), Screen.tau_specialone_invit.toString());
                logEvent2(CloveAnalyticsEvent.TAP, analyticsModel);

                // The request runs asynchronously; the dialog closes at once while the progress
                // bar stays up until a callback hides it.
                sendConfigRequest(contact);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                CloveAnalyticsModel analyticsModel = CloveAnalyticsModel.create();
                analyticsModel.setScreenName2(Screen.tau_specialone_change_confirm_dialog.toString());
                analyticsModel.setUiElementName2(UiElement.cancel_button.toString());
                analyticsModel.setDescriptionKey2(Description.cancel_send_invite.toString());
                analyticsModel.addParameter(CloveAnalyticsModel.KEY.kh_parent_screen_name.toString(), Screen.tau_specialone_invit.toString());
                logEvent2(CloveAnalyticsEvent.TAP, analyticsModel);
            }
        });

        dialog.show();
    }

    /**
     * Posts the chosen contact with the user id header. The body also asks the server to share
     * location and to make this the current config.
     */
    private void sendConfigRequest(final ContactItem contact) {
        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "tau Config", "C40_Select_TAY_Recipient", "dialog");

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserModel(this).getUserId());

        // The formatted number may be null. It is still sent, and both callbacks use a null here
        // to show the insert-SIM message instead of the usual one.
        final String verifiedPhoneNumber = PhoneNumberFormatter.formatPhoneNumber(this, contact.getPhoneNumber());

        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("recipientName", contact.getName());
            requestObject.put("recipientMobileNumber", verifiedPhoneNumber);
            requestObject.put("shareLocation", true);
            requestObject.put("makeCurrentConfig", true);

            String url = RequestManager.getInstance().buildUrl("thinkingAboutYou/config");
            ApiJsonRequestWithHeaders volleyRequest = new ApiJsonRequestWithHeaders(Request.Method.POST, url, requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Logger.log("alex", "Response " + response.toString());

                    if (response != null) {
                        // The anonymous TypeToken subclass keeps the generic type, so Gson parses
                        // data as a TAUConnectionModel and the cast below holds.
                        ApiResponse2 responseObject = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<TAUConnectionModel>>() {
                        }.getType());
                        // A non-OK status only hides the progress bar: no message is shown and the
                        // screen stays open for another pick.
                        if (responseObject.getStatus().equals("OK")) {
                            TAUConnectionModel res = (TAUConnectionModel) responseObject.getData();
                            AppPreferences.saveTauConnection(ChooseContactsForThinkingAboutYou.this, res);

                            setProgressVisible(false);
                            AppPreferences.startConnectionListService(ChooseContactsForThinkingAboutYou.this);
                            if (verifiedPhoneNumber != null) {
                                makeToast(ChooseContactsForThinkingAboutYou.this, getString(AppResources.string.you_have_selected) + contact.getName(), Toast.LENGTH_LONG).show();
                            } else {
                                makeToastFromResource(ChooseContactsForThinkingAboutYou.this, AppResources.string.insert_sim_card, Toast.LENGTH_LONG).show();
                            }
                            // Finishes on an OK status in both the normal and the insert-SIM case.
                            finish();
                        } else {
                            setProgressVisible(false);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Logger.log(TAG, "Volley Error for removing user : " + error);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "tau Config" + error.toString(), "C40_Select_TAY_Recipient", "activity");
                    if (verifiedPhoneNumber != null) {
                        makeToastFromResource(ChooseContactsForThinkingAboutYou.this, AppResources.string.unexpected_error, Toast.LENGTH_LONG).show();
                    } else {
                        makeToastFromResource(ChooseContactsForThinkingAboutYou.this, AppResources.string.insert_sim_card, Toast.LENGTH_LONG).show();
                    }
                    setProgressVisible(false);
                }
            }, headers);
            // Tagging with TAG groups the request under this class name in the shared queue.
            volleyRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(volleyRequest);

        } catch (Exception e) {
            // Failures while building the body or the request are reported as an API_ERROR
            // analytics event and logged; no toast is shown.
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, "tau Config" + e.toString(), "C40_Select_TAY_Recipient", "activity");
            Logger.log(TAG, "Exception : " + e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Replaces the adapter on each call and reapplies the current search text, so a refresh keeps
     * the user's filter.
     */
    private void showContacts(ArrayList<ContactItem> contacts) {
        mContacts = contacts;
        mShowContactsAdapter = new ShowContactsForTAUSelectAdapter(this, mContacts, this);
        mShowContactsAdapter.filter(mSearchContacts.getQuery().toString());
        mRecyclerView.setAdapter(mShowContactsAdapter);
    }

    private void setLoadingVisible(boolean visible) {
        if (visible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single permission requested. On
        // denial the progress bar is hidden and nothing loads.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ArrayList<ContactItem> contacts = AppSessionHolder.getInstance().getContacts();
            if (contacts == null) {
                new RetrieveContactsTask(this).execute();
            } else {
                mContacts = new ArrayList<>();
                mContacts.addAll(contacts);
                showContacts(mContacts);
            }
        } else {
            setLoadingVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after returning from app settings. The permission is checked again, so if it is
        // still missing the rationale dialog or the prompt appears again.
        if (checkContactsPermission()) return;

        ArrayList<ContactItem> contacts = AppSessionHolder.getInstance().getContacts();
        if (contacts == null) {
            new RetrieveContactsTask(this).execute();
        } else {
            mContacts = new ArrayList<>();
            mContacts.addAll(contacts);
            showContacts(mContacts);
        }
    }

    /**
     * Reads device contacts off the main thread. Afterwards, on the main thread, it caches them
     * for the session and shows them.
     */
    class RetrieveContactsTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {

        /**
         * The refresh tap passes the application context while other callers pass the activity; it
         * is used only for the contacts query.
         */
        private final Context mContext;

        public RetrieveContactsTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the progress bar only when no refresh spin has ever been created.
            if (rotateAnim == null) {
                setLoadingVisible(true);
            }
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... params) {
            return loadContacts(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contacts) {
            onContactsLoaded(contacts);
        }

        protected ArrayList<ContactItem> loadContacts(Void... params) {
            return AppUtils.getPhoneContacts(mContext);
        }

        protected void onContactsLoaded(ArrayList<ContactItem> contacts) {
            // Any exception while caching or binding is logged and swallowed, leaving the loading
            // indicators as they were at the failing step.
            try {
                AppSessionHolder.getInstance().setContacts(contacts);
                showContacts(contacts);
                setLoadingVisible(false);

                // This only detaches the spin started by a tap. rotateAnim is never reset to null,
                // so after the first tap every later load, including those from onStart, skips the
                // progress bar.
                if (rotateAnim != null && rotateAnim.hasStarted()) {
                    mRefresh.setAnimation(null);
                }
            } catch (Exception e) {
                Logger.log(TAG, e.toString());
            }
        }
    }
}

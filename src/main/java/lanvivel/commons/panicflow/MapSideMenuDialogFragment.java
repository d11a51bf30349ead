/*
 * Shows a fullscreen dialog with the details of a user picked on the panic map and lets the viewer
 * act on that user. onCreateDialog reads the fragment arguments and hides rows according to the
 * role flags. It then starts an asynchronous GET for the user, whose reply Gson turns into a
 * UserDataModel that showUserData renders. showUserData sets isUserDataReceived, which the click
 * handlers check before acting. Clicks post a phone-call request, forward the panic ticket and
 * send an SMS, or open RelationshipWithNeedyDialogFragment. One progress dialog, shown on attach,
 * is cancelled by whichever path finishes first.
 */
package lanvivel.commons.panicflow;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.model.server.UserDataModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.RequestManager;

public class MapSideMenuDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Log tag for every Logger call in this class.
     */
    protected static final String TAG = "CLOVE_NET";

    TextView mNameTextView;

    TextView mCallView;

    TextView mShareLocationTextView;

    TextView mKmsMsgTextView;

    TextView mKmsFromNeedyTextView;

    TextView mRelationShipTextView;

    ImageView mUserPhotoImgView;

    ProgressDialog mProgressDialog;
    Dialog mDialog;

    /**
     * Comes from the "username" argument and is used only in progress and toast texts.
     */
    String mUsernameOfSelectedUser = null;

    /**
     * Id of the user whose marker was tapped; it builds the users/ and user/ URLs and is sent as
     * the receiving or target user, and while it is null no dialog is built.
     */
    String mUserIdOfSelectedUser;

    private static final Map<String, String> headers = new HashMap<String, String>();

    String mNeedyName = null;

    String mNeedyId = null;

    /**
     * Read with getDouble, so a missing key gives 0.0; a 0 in either value makes showUserData skip
     * the distance text.
     */
    Double mNeedyLatitude, mNeedyLongitude;

    /**
     * Sent as panicCode in the forward request and placed last in the SMS payload.
     */
    private String mPanicCode;

    /**
     * Blocks a second share-location click; forwardPanicTicket sets it before queueing, and both
     * of its callbacks clear it, so at most one forward is pending.
     */
    private boolean mForwardCallInProgress = false;

    /**
     * Stays null until a users response with an OK status is parsed; the call and SMS paths need
     * its mobile number to be non-null.
     */
    UserDataModel userData;

    private TextView mUserType;

    boolean isNeedy = false;

    private boolean isMe = false;

    private boolean isNominee;

    /**
     * Id passed as "this-user-id" and sent as callingUserId when a call is requested.
     */
    private String mUserId;

    private boolean isTempNominee;

    Double mUserLatitude, mUserLongitude;
    /**
     * Set true only in showUserData; it gates the click handlers and stops onAttach from showing a
     * progress dialog again.
     */
    boolean isUserDataReceived = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fullscreen theme makes the dialog cover the screen, and onCreateView then pins its
        // window to the top left.
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Remove the default title bar from the dialog
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(AppResources.layout.marker_info_dialog_layout);
        mNameTextView = (TextView) mDialog.findViewById(AppResources.id.tv_mapDialog_name);
        mCallView = (TextView) mDialog.findViewById(AppResources.id.tv_mapDialog_call);
        mShareLocationTextView = (TextView) mDialog.findViewById(AppResources.id.tv_mapDialog_fwdTicket);
        mRelationShipTextView = (TextView) mDialog.findViewById(AppResources.id.tv_mapDialog_relationship);
        mKmsFromNeedyTextView = (TextView) mDialog.findViewById(AppResources.id.tv_mapDialog_kmsaway);
        mKmsMsgTextView = (TextView) mDialog.findViewById(AppResources.id.tv_mapDialog_kmsaway_msg);

        mUserPhotoImgView = (ImageView) mDialog.findViewById(AppResources.id.iv_mapDialog_image);
        mUserType = (TextView) mDialog.findViewById(AppResources.id.tv_userType);

        mCallView.setOnClickListener(this);
        mShareLocationTextView.setOnClickListener(this);
        mRelationShipTextView.setOnClickListener(this);

        // Reset on each creation, so a user id left over from an earlier run never survives when
        // the arguments lack one.
        Bundle localBundle;
        isUserDataReceived = false;
        mUserIdOfSelectedUser = null;
        if (getArguments() != null) {
            localBundle = getArguments();

            mUserIdOfSelectedUser = localBundle.getString("userid");
            mUsernameOfSelectedUser = localBundle.getString("username");
            mNeedyName = localBundle.getString("panic-username");
            mNeedyId = localBundle.getString("panic-id");
            mUserId = localBundle.getString("this-user-id");
            mPanicCode = localBundle.getString("panic-code");
            // getDouble returns 0.0 for absent keys, so the four coordinates are never null after
            // this point.
            mUserLatitude = localBundle.getDouble("latitude-key");
            mUserLongitude = localBundle.getDouble("longitude-key");
            mNeedyLatitude = localBundle.getDouble("needy-latitude-key");
            mNeedyLongitude = localBundle.getDouble("needy-longitude-key");
            // The role checks run in order and can overlap; when several flags are true the last
            // setText wins, so needy plus nominee shows the "Nominee of" text. Rows are hidden
            // through their parent view so that the whole row goes.
            if (localBundle.getBoolean("is-needy-key")) {
                isNeedy = true;
                mKmsFromNeedyTextView.setVisibility(View.GONE);
                mKmsMsgTextView.setVisibility(View.GONE);
                ((View) mRelationShipTextView.getParent()).setVisibility(View.GONE);
                ((View) mShareLocationTextView.getParent()).setVisibility(View.GONE);
                mUserType.setText("Need your Help !!");
            }
            if (localBundle.getBoolean("is-nominee-key")) {
                isNominee = true;
                mUserType.setText("Nominee of " + mNeedyName);
                ((View) mRelationShipTextView.getParent()).setVisibility(View.GONE);
                ((View) mShareLocationTextView.getParent()).setVisibility(View.GONE);
            }
            if (localBundle.getBoolean("is-temp-nominee-key")) {
                isTempNominee = true;
                mUserType.setText("Temporarily Nominated for " + mNeedyName);
                ((View) mRelationShipTextView.getParent()).setVisibility(View.GONE);
                ((View) mShareLocationTextView.getParent()).setVisibility(View.GONE);
            }
            // The viewer's own marker also loses its call row, because the call would go from the
            // viewer to the viewer.
            if (localBundle.getBoolean("is-me-key")) {
                isMe = true;
                ((View) mRelationShipTextView.getParent()).setVisibility(View.GONE);
                ((View) mShareLocationTextView.getParent()).setVisibility(View.GONE);
                ((View) mCallView.getParent()).setVisibility(View.GONE);

            }

        }
        // Without a selected user id no fetch is made and no dialog is built or shown, so the
        // progress dialog from onAttach goes.
        if (mUserIdOfSelectedUser == null) {
            if (mProgressDialog != null)
                mProgressDialog.cancel();
            setShowsDialog(false);
            return null;// No user data available. Null marker was clicked
        }

        // The request is asynchronous; the dialog is returned at once with empty fields, and the
        // response handler fills or dismisses it later.
        fetchUserData();

        return mDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a progress dialog still showing when the fragment leaves its activity, for
        // example if it is removed before the response arrives.
        if (mProgressDialog != null)
            mProgressDialog.cancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateDialog, and the progress dialog it opens is cancelled by a response,
        // an error, a missing user id or detach.
        if (!isUserDataReceived)
            mProgressDialog = ProgressDialog.show(getActivity(), "Retrieving data from server...",
                    "Retrieving detials about " + mUsernameOfSelectedUser);

    }

    /**
     * Call User REST API to retrieve information on this user
     */
    private void fetchUserData() {

        // RequestManager prefixes the relative path, so the request goes to the users/<id>
        // endpoint.
        String url = RequestManager.getInstance().buildUrl(
                "users/" + mUserIdOfSelectedUser);
        ApiRequest jsonObjReq = new ApiRequest(Request.Method.GET, url, null,

        new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The listener is untyped, so the response is cast to the JSONObject that
                // ApiRequest delivers.
                JSONObject result = (JSONObject) response;
                handleResponse(result);
            }

            // Cancels the progress dialog first, then takes one of three outcomes: a null result
            // gives a toast and a dismiss, a status containing OK leads to parsing and display,
            // and anything else gives a dismiss with a toast. A missing status or data field
            // throws JSONException, which is handled like the null case.
            public void handleResponse(JSONObject result) {
                if (mProgressDialog != null)
                    mProgressDialog.cancel();

                String status = null;
                if (result == null) {
                    CloveBaseActivity.makeToast(getActivity(), "Error Retrieving data from server. Try again...", Toast.LENGTH_LONG).show();
                    Logger.debug(TAG, "Exception parsing result for reterive userid data for userid:" + mUserIdOfSelectedUser);
                    mDialog.dismiss();
                    return;

                }
                try {
                    status = result.getString("status");
                    if (status.contains("OK")) {
                        Gson gson = new Gson();

                        // The data field is read as a string and deserialised by Gson, so its keys
                        // must match the UserDataModel fields.
                        userData = gson.fromJson(result.getString("data"), UserDataModel.class);
                        showUserData(userData);
                    } else {
                        mDialog.dismiss();
                        if (mProgressDialog != null)
                            mProgressDialog.cancel();
                        CloveBaseActivity.makeToast(getActivity(), "Could not retrieve user information ", Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    Logger.error(TAG, e.getMessage());
                    CloveBaseActivity.makeToast(getActivity(), "Error Retrieving data from server. Try again...", Toast.LENGTH_LONG).show();
                    Logger.debug(TAG, "Exception parsing result for reterive userid data for userid:" + mUserIdOfSelectedUser);
                    mDialog.dismiss();
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures get the same toast, log line and dismissal as an
                // unreadable response.
                CloveBaseActivity.makeToast(getActivity(), "Error Retrieving data from server. Try again...", Toast.LENGTH_LONG).show();
                Logger.debug(TAG, "Exception parsing result for reterive userid data for userid:" + mUserIdOfSelectedUser);
                mDialog.dismiss();
                if (mProgressDialog != null)
                    mProgressDialog.cancel();

            }
        });

        // Adding request to request queue
        RequestManager.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Show relevant user data in the fields
     */
    protected void showUserData(UserDataModel userData2) {
        // The " (YOU)" suffix marks the viewer's own marker, which also keeps the default call
        // text since its call row is hidden.
        mNameTextView.setText(userData2.getName() + (isMe ? " (YOU)" : ""));
        if (!isMe)
            mCallView.setText("Call " + userData2.getName());

        // Distance is shown only for markers other than the needy user and only when the needy
        // coordinates are known (non-zero).
        if (!isNeedy && mNeedyLatitude != 0 && mNeedyLongitude != 0) {
            float[] results = new float[1];
            // distanceBetween writes the straight-line distance in metres into results[0], from
            // the needy position to the selected user.
            Location.distanceBetween(mNeedyLatitude, mNeedyLongitude, mUserLatitude, mUserLongitude, results);
            // The time estimate is 4 minutes per km, truncated: 2500 m gives "10 mins (2.50 kms)",
            // and 300 m gives 1.2, shown as "1 mins (0.30 kms)".
            mKmsFromNeedyTextView.setText(String.format("%d mins (%.2f kms)", (int) ((results[0] / 1000.0) * 4),
                    results[0] / 1000.0));
            mKmsMsgTextView.setText("away from " + mNeedyName);
            mShareLocationTextView.setText("Share " + mNeedyName + "'s Location");
            mRelationShipTextView.setText("Relationship with " + mNeedyName);

        }
        // Set before the photo load starts, so the buttons work once the text is filled in,
        // whatever the image does.
        isUserDataReceived = true;
        Logger.debug(TAG, "Photo url " + RequestManager.getInstance().buildUrl("user/" + userData2.getId()));
        // The photo URL uses the user/ path with the selected id, while the logged URL uses the id
        // from the parsed model.
        ImageLoader.loadImage(getActivity(), mUserPhotoImgView, RequestManager.getInstance().buildUrl("user/" + mUserIdOfSelectedUser));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the dialog's gravity to top left of the screen; without a user there is no dialog.
        if (getDialog() != null)
            getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onClick(View clickedView) {

        // Calling needs received data and a known mobile number, yet only the two user ids go to
        // the server, which places the call.
        if (clickedView.getId() == AppResources.id.tv_mapDialog_call) {
            if (!isUserDataReceived)
                return;// data has not been received yet. User clicks again

            // do call
            if (userData == null || userData.getMobileNumber() == null)
                return;

            requestPhoneCall(mUserId, mUserIdOfSelectedUser);

        } else if (clickedView.getId() == AppResources.id.tv_mapDialog_fwdTicket) {
            // A toast explains why repeated clicks do nothing while a forward is pending.
            if (mForwardCallInProgress) {
                CloveBaseActivity.makeToast(getActivity(), "Awaiting server response for earlier request....", Toast.LENGTH_LONG).show();

                return;
            }
            if (!isUserDataReceived) {
                CloveBaseActivity.makeToast(getActivity(), "User data is being retrieved. Wait for a moment..", Toast.LENGTH_SHORT).show();

                return;
            }
            // The forward request is only queued here, so the SMS below is sent whatever the
            // server later answers.
            forwardPanicTicket();
            // share location aka forwardpanicticket
            String notificationString = String.format("%s,%s,%s,%s,%s", mNeedyId, mNeedyName, mNeedyLatitude, mNeedyLongitude,
                    mPanicCode);
            try {
                // Base64.DEFAULT wraps lines every 76 characters and adds a trailing newline, and
                // these become part of the SMS text.
                notificationString = Base64.encodeToString(notificationString.getBytes("UTF-8"), Base64.DEFAULT);

                if (userData == null || userData.getMobileNumber() == null)
                    return;// no mobile number available for user. Dont send sms
                // The SMS body is the "CLOVE_" prefix, a fixed marker, a comma and the encoded
                // payload.
                sendSms(userData.getMobileNumber(), "CLOVE_" + "d2hhdbmluZ29mdGhpcw" + "," + notificationString);

            } catch (UnsupportedEncodingException e) {
                // getBytes with a charset name declares UnsupportedEncodingException, so this
                // branch exists only to satisfy the signature.
                CloveBaseActivity.makeToast(getActivity(), "Unable to send Panic details notification SMS to " + mUsernameOfSelectedUser, Toast.LENGTH_LONG).show();

            }
        } else if (clickedView.getId() == AppResources.id.tv_mapDialog_relationship) {
            if (!isUserDataReceived) {
                CloveBaseActivity.makeToast(getActivity(), "User data is being retrieved. Wait for a moment..", Toast.LENGTH_SHORT).show();
                return;
            }
            showRelationshipDialog();
        }
    }

    /**
     * Posts the caller and receiver ids to the phoneCall endpoint; the outcome is reported only
     * through toasts from handleCallResponse or the error listener.
     */
    private void requestPhoneCall(String idOfUserPhoneCalling, String idOfUserToCall) {

        JSONObject jObjectToSend = new JSONObject();
        try {
            jObjectToSend.put("callingUserId", idOfUserPhoneCalling);
            jObjectToSend.put("receivingUserId", idOfUserToCall);

        } catch (Exception e) {
            // If the JSON body cannot be built, the error is logged and no request is sent.
            Logger.error(TAG, e.getMessage());
            return;
        }

        String url = RequestManager.getInstance().buildUrl("phoneCall");

        ApiRequest jsonObjReq = new ApiRequest(Request.Method.POST, url,
                jObjectToSend, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject result = (JSONObject) response;
                        handleResponse(result);
                    }

                    public void handleResponse(JSONObject result) {
                        // A null response is ignored without a message.
                        if (result != null)
                            handleCallResponse(result);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug(TAG, "volley Error : " + error.toString());
                        showMessage(AppResources.string.connect_call_error);

                    }

                });

        // Adding request to request queue
        RequestManager.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * A status containing OK shows the call-initiated message; any other status, a missing status
     * key or any exception shows the connection-error message.
     */
    private void handleCallResponse(JSONObject result) {

        try {
            if (result.get("status").toString().contains("OK")) {
                showMessage(AppResources.string.call_connect_init_msg);

            } else {
                showMessage(AppResources.string.connect_call_error);
            }
        } catch (Exception e) {
            showMessage(AppResources.string.connect_call_error);
        }

    }

    /**
     * No sent or delivery intents are passed, so only an exception thrown right away, such as a
     * bad number or missing permission, leads to the failure toast.
     */
    private void sendSms(String mobileNumber, String strMessage) {
        try {
            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage(mobileNumber, null, strMessage, null, null);
        } catch (Exception e) {
            CloveBaseActivity.makeToast(getActivity(), "Unable to send Panic details notification SMS to " + mUsernameOfSelectedUser, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Callbacks can arrive after the fragment has detached, when getActivity is null, so the toast
     * is skipped then.
     */
    private void showMessage(int messageId) {
        if (getActivity() != null) {
            CloveBaseActivity.makeToast(getActivity(), getActivity().getString(messageId), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the panic code and both user ids to forwardpanicticket, with a local progress dialog
     * for this request only.
     */
    private void forwardPanicTicket() {
        mForwardCallInProgress = true;
        JSONObject jObjectToSend = new JSONObject();

        // The sender id comes from the stored preferences, not from the "this-user-id" argument
        // used for calls.
        final String mLoggedInUserId = AppPreferences.getUserId(getActivity().getApplicationContext());

        // Kept final so both callbacks can dismiss it when the request ends.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Forwarding...",
                "Forwarding Location details to " + mUsernameOfSelectedUser);

        try {
            jObjectToSend.put("panicCode", mPanicCode);
            jObjectToSend.put("toUserID", mUserIdOfSelectedUser);
            jObjectToSend.put("formUserID", mLoggedInUserId);

        } catch (Exception e) {
            // A failed put is only logged; the request still goes out with whatever fields were
            // added.
            Logger.error(TAG, e.getMessage());
        }

        String url = RequestManager.getInstance().buildUrl("forwardpanicticket");

        ApiRequest jsonObjReq = new ApiRequest(Request.Method.POST, url,
                jObjectToSend, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject result = (JSONObject) response;
                        handleResponse(result);
                    }

                    public void handleResponse(JSONObject result) {
                        // The guard is cleared and the progress dialog dismissed before the result
                        // is checked, so a null or malformed reply still re-enables the button.
                        mForwardCallInProgress = false;
                        progressDialog.dismiss();
                        if (result != null) {
                            JSONObject jObject = result;
                            try {
                                String status = jObject.getString("status");
                                // contentEquals needs an exact "OK", unlike the contains checks in
                                // the other handlers.
                                if (status.contentEquals("OK")) {
                                    CloveBaseActivity.makeToast(getActivity(), "Successfully forwarded Location to " + mUsernameOfSelectedUser, Toast.LENGTH_LONG).show();
                                } else {
                                    CloveBaseActivity.makeToast(getActivity(), "Error forwarding location to " + mUsernameOfSelectedUser, Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                CloveBaseActivity.makeToast(getActivity(), "Error in call back from Server " + mUsernameOfSelectedUser, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed forward clears the guard and the progress dialog but only logs,
                        // with no message to the user.
                        mForwardCallInProgress = false;
                        progressDialog.dismiss();
                        Logger.debug(TAG, "error : " + error.getMessage());

                    }
                });

        // Adding request to request queue
        RequestManager.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Opens the relationship dialog for the selected user with the needy user's name and id; any
     * exception from building or showing it is caught and logged.
     */
    private void showRelationshipDialog() {

        try {
            RelationshipWithNeedyDialogFragment dialog = new RelationshipWithNeedyDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("userid", mUserIdOfSelectedUser);
            bundle.putString("username", mUsernameOfSelectedUser);

            bundle.putString("panic-username", mNeedyName);
            bundle.putString("panic-id", mNeedyId);

            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "relationship_dialog");
        } catch (Exception e) {
            Logger.debug(TAG, "Exception drawing relationship to needy dialog " + e.toString());
        }
    }

}

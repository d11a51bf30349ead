/*
 * Guides the user through a phone call that changes the number's DND status, then reports the end
 * of the flow to the hosting activity through DndListener. The call button, or the retry in the
 * failure dialog, dials a fixed number with startActivityForResult. When any activity result comes
 * back, a spinner shows, and six seconds later checkStatus asks the server for the stored phone
 * number's status. The answer picks the success or failure dialog, and closing either one, or
 * confirming the skip warning, ends in dispatchResult. The static tag labels log lines and queued
 * requests, so onDetach can cancel the ones still pending.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONObject;

public class DndFragment extends Fragment {
    /**
     * Static, so every instance shares it. It is set in onCreate from the class's simple name and
     * serves both as the log tag and as the Volley request tag that onDetach cancels by.
     */
    private static String tag;
    /**
     * Passed to startActivityForResult; onActivityResult does not compare against it.
     */
    int requestCode = 1010;

    private DndListener listener;
    private TextView callDndButton;
    private TextView skipDndButton;
    private ProgressBar progressBar;

    private String paramOne;
    private String paramTwo;

    public DndFragment() {
    }
    /**
     * Stores both strings in the arguments bundle, so they come back in onCreate even after the
     * system recreates the fragment through the no-argument constructor.
     */
    public static DndFragment newInstance(String param1, String param2) {
        DndFragment fragment = new DndFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor; both fields
        // then stay null.
        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
        tag = this.getClass().getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View transferView = inflater.inflate(R.layout.fragment_dnd, container, false);

        callDndButton = (TextView) transferView.findViewById(R.id.call_dnd);
        final Handler handler = new Handler();

        skipDndButton = (TextView) transferView.findViewById(R.id.skip_dnd);

        callDndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDndCall();
            }
        });

        // Skipping asks for confirmation first; only the positive button reports back to the host.
        skipDndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(getActivity());
                alertDialogbuilder.setTitle(getString(R.string.warning));
                alertDialogbuilder.setMessage(getString(R.string.dnd_warning));

                alertDialogbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchResult(null);
                    }
                });

                alertDialogbuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Neither back nor a touch outside closes the warning, so the user must pick one
                // of the two buttons.
                alertDialogbuilder.setCancelable(false);
                AlertDialog alertDialog = alertDialogbuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                // Skips attaching a dialog window to an activity that is already going away.
                if(!getActivity().isFinishing()) {
                    alertDialog.show();
                }
            }
        });

        progressBar = (ProgressBar) transferView.findViewById(R.id.progress_bar);

        return transferView;
    }

    /**
     * Forwards to the host only while attached. Every call in this class passes null, so the host
     * learns only that the flow ended, not how it ended.
     */
    public void dispatchResult(Uri uri) {
        if (listener != null) {
            listener.dispatchResult(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DndListener; any other host fails at attach time with
        // this exception.
        if (context instanceof DndListener) {
            listener = (DndListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so dispatchResult becomes a no-op once the fragment is detached, and a status
        // answer still on its way is dropped.
        listener = null;
        RequestManager.getInstance().cancelPendingRequests(tag);
    }

    public interface DndListener {
        void dispatchResult(Uri uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the call screen starts the status check; the spinner stays up until
        // showResultDialog hides it, and requestCode and resultCode are not checked, so any
        // returned activity triggers it, unless the fragment has been detached by then.
        progressBar.setVisibility(View.VISIBLE);
        //check status after 6 seconds

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The delayed runnable can outlive the fragment, so a null activity means it was
                // detached and no request is sent.
                if (getActivity() != null) {
                    checkStatus(AppPreferences.getPhoneNumber(getActivity()));
                }
            }
        }, 6000);

    }
    /*Check the DND status of the number*/

    private void checkStatus(String phoneNumber) {

        // The number goes into the path, so 12345 gives telephone/dnd/12345/status, which
        // RequestManager turns into the full URL.
        String URL = RequestManager.getInstance().getUrl("telephone/dnd/" + phoneNumber + "/status");

        ApiRequest request = new ApiRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        // The JSON object is serialized back to text and mapped onto ApiResponse
                        // by Gson.
                        ApiResponse resp = new Gson().fromJson(response.toString(), ApiResponse.class);
                        if (resp != null) {
                            Logger.log(tag, "Server: Phone verification initiated");
                            // With no data in the response no dialog opens, so the spinner from
                            // onActivityResult stays visible.
                            if (resp.getData() != null) {
                                // The match ignores case, so whitelist or Whitelist also count.
                                // Only this case clears the stored DND flag; every other status
                                // shows the failure dialog and leaves the flag untouched.
                                if (resp.getData().getStatus().equalsIgnoreCase("WHITELIST")) {
                                    PreferenceHelper.putValue(getActivity(), PrefKey.IS_DND_ACTIVE_FOR_THE_USER, false);
                                    showResultDialog(true);
                                } else {
                                    showResultDialog(false);
                                }
                            }
                        } else {
                            Logger.log(tag, "On successful , but no data to process");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(tag, "On Error Response : " + error.getMessage());
                        // A missing connection also shows a toast; every error shows the failure
                        // dialog, which offers another call.
                        if (error.getClass().equals(NoConnectionError.class)) {
                            Toast.makeText(getActivity(), R.string.checkyourinternet, Toast.LENGTH_LONG).show();
                        }
                        showResultDialog(false);
                    }
                }
        );
        // The tag lets onDetach drop this request if the fragment goes away before the answer
        // arrives.
        request.setTag(tag);
        RequestManager.getInstance().addToRequestQueue(request);
    }

    /**
     * Ends the wait started in onActivityResult by hiding the spinner, then shows one of two
     * custom dialogs that can only be closed through their buttons.
     */
    private void showResultDialog(boolean success) {

        progressBar.setVisibility(View.GONE);

        final Dialog dialog = new Dialog(getActivity());
        // Must come before setContentView. Removing the title bar lets the layout fill the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (success) {

            dialog.setContentView(R.layout.dnd_success_dialog);

            View okButton = dialog.findViewById(R.id.ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchResult(null);
                    if (!getActivity().isFinishing()) {
                        dialog.dismiss();
                    }
                }
            });

        } else {

            dialog.setContentView(R.layout.dnd_failure_dialog);

            View cancelButton = dialog.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchResult(null);
                    if (!getActivity().isFinishing()) {
                        dialog.dismiss();
                    }
                }
            });
            // Retrying dials again, which loops back through onActivityResult and a fresh status
            // check instead of reporting to the host.
            View tryProfile = dialog.findViewById(R.id.try_profile);
            tryProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDndCall();
                    if (!getActivity().isFinishing()) {
                        dialog.dismiss();
                    }
                }
            });
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows a toast, then dials the fixed number directly. ACTION_CALL places the call without the
     * dialer's confirmation step and needs the CALL_PHONE permission.
     */
    private void startDndCall() {

        // set initiating call toast
        CloveBaseActivity.makeToast(getActivity(), getResources()
                .getString(R.string.initiating_dnd_call), Toast.LENGTH_LONG).show();

        // get phone number
        String mobileNumber = "+910000000000";
        // trim drops surrounding spaces before the tel: scheme is prefixed.
        String uri = "tel:" + mobileNumber.trim();

        Intent dialIntent = new Intent(Intent.ACTION_CALL);
        dialIntent.setData(Uri.parse(uri));
        startActivityForResult(dialIntent, requestCode);
    }

}

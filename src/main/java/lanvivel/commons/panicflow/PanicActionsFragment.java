/*
 * Shows the helper's seven panic action buttons, the guardian action log and a drive estimate, and
 * forwards each tap to the host activity. Callers can push the access link and the guardian
 * actions at any time through the two public setters. Those values are kept in fields and drawn
 * once the views exist, so a call made before onCreateView is not lost. onCreateView reads the
 * arguments that newInstance stored, wires the buttons and, outside explain mode, draws the kept
 * data and starts one directions request.
 */
package lanvivel.commons.panicflow;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.List;

import lanvivel.commons.panichandlernew.GuardianActionResponse;
import lanvivel.commons.panichandlernew.PanicHandlerActivityInterface;
import lanvivel.commons.panichandlernew.adapter.LogsAdapter;
import lanvivel.commons.smsmodule.PanicMessage;

import unnamed.Logger;
import unnamed.R;
import unnamed.RequestManager;

/**
 * The helper's actions during someone's panic: call the police or a security desk, drive to the
 * needy (with the route's time and distance from here), alert the safety contacts, share the
 * location link, mark the needy safe or the alarm false, and the log of what the guardians did.
 * The host carries the actions out. On the explanation screen (isExplain) they are only shown.
 */
public class PanicActionsFragment extends Fragment implements View.OnClickListener {

    /**
     * Used both as the log tag and as the Volley request tag, so the directions request can be
     * found in the queue under this name.
     */
    private static final String TAG = PanicActionsFragment.class.getSimpleName();
    private static final String ARG_IS_EXPLAIN = "is-explain";
    private static final String ARG_PANIC_MESSAGE = "panic-message-key";

    private boolean isExplain;
    private PanicMessage panicMessage;
    private PanicHandlerActivityInterface host;
    private LogsAdapter logsAdapter;
    private TextView shareUrlTv;
    private TextView driveTimeTv;
    private TextView noActionTv;
    /** Kept when they arrive before the view exists. */
    private String accessUrl;
    /**
     * Like accessUrl, kept until logsAdapter exists. Null means nothing has arrived yet, which
     * differs from an empty list, because only an empty list shows the no-action text.
     */
    private List<GuardianActionResponse> guardianActions;

    public static PanicActionsFragment newInstance(boolean isExplain, PanicMessage panicMessage) {
        PanicActionsFragment fragment = new PanicActionsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_EXPLAIN, isExplain);
        args.putSerializable(ARG_PANIC_MESSAGE, panicMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement PanicHandlerActivityInterface, or this cast throws
        // ClassCastException on attach.
        host = (PanicHandlerActivityInterface) context;
    }

    @Override
    public void onDetach() {
        // Cleared so that onClick ignores taps that arrive after the fragment has detached.
        host = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must be non-null here, so the fragment has to be built through newInstance.
        isExplain = getArguments().getBoolean(ARG_IS_EXPLAIN);
        panicMessage = (PanicMessage) getArguments().getSerializable(ARG_PANIC_MESSAGE);
        View view = inflater.inflate(R.layout.fragment_panic_actions, container, false);
        int[] actions = {R.id.panic_action_call_police, R.id.panic_action_call_security,
                R.id.panic_action_drive, R.id.panic_action_alert_contacts,
                R.id.panic_action_share_location, R.id.panic_action_mark_safe,
                R.id.panic_action_false_alarm};
        for (int action : actions) {
            view.findViewById(action).setOnClickListener(this);
        }
        shareUrlTv = (TextView) view.findViewById(R.id.panic_action_share_url_tv);
        driveTimeTv = (TextView) view.findViewById(R.id.panic_action_drive_time_tv);
        noActionTv = (TextView) view.findViewById(R.id.noAction);
        RecyclerView logsRecyclerView = (RecyclerView) view.findViewById(R.id.logsRecyclerView);
        logsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An empty name is passed when there is no panic message, so the adapter never gets null.
        logsAdapter = new LogsAdapter(getActivity(), panicMessage != null ? panicMessage.getNeedyName() : "");
        logsRecyclerView.setAdapter(logsAdapter);
        // In explain mode the log is hidden, nothing kept is drawn and no network request is sent.
        if (isExplain) {
            view.findViewById(R.id.panic_actions_log_layout).setVisibility(View.GONE);
        } else {
            // Draws whatever the setters stored before the views were created.
            showAccessUrl();
            showGuardianActions();
            fetchDriveTime();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // In explain mode the buttons are only for show, and without a host there is nothing to
        // forward the tap to.
        if (isExplain || host == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.panic_action_call_police) {
            host.callPolice();
        } else if (id == R.id.panic_action_call_security) {
            host.showCallSecurityDialog();
        } else if (id == R.id.panic_action_drive) {
            host.driveToNeedy();
        } else if (id == R.id.panic_action_alert_contacts) {
            host.showAlertSafetyContactsDialog();
        } else if (id == R.id.panic_action_share_location) {
            host.openPanicShare();
        } else if (id == R.id.panic_action_mark_safe) {
            host.showMarkSafeDialog();
        } else if (id == R.id.panic_action_false_alarm) {
            host.showFalseAlertDialog();
        }
    }

    /** The link where anyone can follow the needy's location. */
    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
        showAccessUrl();
    }

    /** What the guardians have done so far, newest last. */
    public void setGuardianActions(List<GuardianActionResponse> guardianActions) {
        this.guardianActions = guardianActions;
        showGuardianActions();
    }

    private void showAccessUrl() {
        // shareUrlTv is null before the view exists and accessUrl is null until it is set. Either
        // order of setAccessUrl and onCreateView ends with the link shown.
        if (shareUrlTv != null && accessUrl != null) {
            shareUrlTv.setText(accessUrl);
            shareUrlTv.setVisibility(View.VISIBLE);
        }
    }

    private void showGuardianActions() {
        if (logsAdapter == null || guardianActions == null) {
            return;
        }
        logsAdapter.setGuardianActions(guardianActions);
        logsAdapter.notifyDataSetChanged();
        // The no-action text replaces the log only when the list is empty.
        noActionTv.setVisibility(guardianActions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for the route from this phone's last known position to the needy's and shows its time
     * and distance on the drive action. Nothing is shown while either position is unknown.
     */
    private void fetchDriveTime() {
        // Only the GPS provider's cached fix is used. It can be null, for example before any fix,
        // and then no request is made.
        Location here = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (here == null || panicMessage == null) {
            return;
        }
        double needyLatitude;
        double needyLongitude;
        // parseDouble throws NullPointerException on a null coordinate and NumberFormatException
        // on text such as "", so catching Exception covers both and quietly skips the estimate.
        // Example: "12.97" parses to 12.97.
        try {
            needyLatitude = Double.parseDouble(panicMessage.getLatitude());
            needyLongitude = Double.parseDouble(panicMessage.getLongitude());
        } catch (Exception e) {
            return;
        }
        String url = GoogleDirectionsUtils.buildDirectionsUrl(here.getLatitude(), here.getLongitude(),
                needyLatitude, needyLongitude);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hands the raw answer to GoogleDirectionsParser together with driveTimeTv, the
                // view where the time and distance are shown.
                new GoogleDirectionsParser(null, driveTimeTv).execute(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only logged, and the drive text stays as it was.
                Logger.info(TAG, "Directions failed : " + error);
            }
        });
        request.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(request);
    }
}

/*
 * Shows the drill panic screen with a countdown of at most ten minutes, and tells the server to
 * end test mode when the drill stops. The countdown starts once the window is attached, resuming
 * from the start time saved in preferences. The drill ends in one of four ways: the user confirms
 * the exit dialog, the timer runs out, or the bus delivers a panic-end message or a TryPanicClose.
 * Each path calls endMockModeApi and then finishes. The first two set RESULT_OK for the caller,
 * and panicEnded keeps the two bus handlers from acting twice.
 */
package com.lanvivel.android.clove.ui.drillmode;

import com.squareup.otto.Subscribe;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.model.server.TryPanicClose;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse2;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;

public class DrillPanicActivity extends CloveBaseActivity {

    private Gson gson = new Gson();
    private RelativeLayout panicLayout;
    private TextView activateTitleOne;
    private TextView activateTitleTwo;
    private TextView endButton;
    private TextView expiryTimeView;
    private MockCountdownTimer countDownTimer;
    private String tag = DrillPanicActivity.class.getSimpleName();
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");
    /**
     * Countdown length; it stays at the full 600000 ms unless onAttachedToWindow finds a drill
     * started within the last ten minutes.
     */
    private long timeoutMillis = 10 * 60 * 1000;
    /**
     * Drill start time read from DRILL_MODE_TIME, or the attach time when none is stored; also
     * used for the elapsed time in the exit analytics event.
     */
    private long panicStartTime;
    /**
     * Set by the first panic-end or close event, so later events neither call the server again nor
     * open another dialog.
     */
    private boolean panicEnded = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drill_mode_panic_layout);
        bindViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().getBus().register(DrillPanicActivity.this);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        panicStartTime = PreferenceHelper.get(this, PrefKey.DRILL_MODE_TIME, System.currentTimeMillis());
        // Continue with the remaining time if the drill started less than ten minutes ago.
        if (System.currentTimeMillis() - panicStartTime < (10 * 60 * 1000) && System.currentTimeMillis() - panicStartTime >= 0) {
            // A drill started 4 min ago gives 600000 - 240000 = 360000 ms. One started 12 min ago,
            // or with a start time in the future, keeps the full ten minutes.
            timeoutMillis = (10 * 60 * 1000) - (System.currentTimeMillis() - panicStartTime);
        }
        // Ticks once per second; onTick updates expiryTimeView and onFinish ends the drill.
        countDownTimer = new MockCountdownTimer(timeoutMillis, 1000);
        countDownTimer.start();
    }

    private void bindViews() {
        panicLayout = (RelativeLayout) findViewById(R.id.panic_layout);
        activateTitleOne = (TextView) findViewById(R.id.drill_activate_title_one);
        activateTitleTwo = (TextView) findViewById(R.id.drill_activate_title_two);
        endButton = (TextView) findViewById(R.id.end_botton);
        expiryTimeView = (TextView) findViewById(R.id.expiry_time);
        // The end button does not end the drill directly; it asks for confirmation through the
        // exit dialog.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showExitDialog();
            }
        });
    }

    /**
     * The dialog spans the screen width. No, or a touch outside, only closes it and leaves the
     * countdown running.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exit_panic_mock_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.setCanceledOnTouchOutside(true);
        TextView titleView = dialog.findViewById(R.id.exit_title);
        TextView noTextView = dialog.findViewById(R.id.action_no);
        TextView yesTextView = dialog.findViewById(R.id.action_yes);
        String title = getString(R.string.exit_mock_title);
        titleView.setText(title);
        noTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        yesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the milliseconds since panicStartTime and asks the server to end test mode.
                // It then returns RESULT_OK so DrillModeActivity stops the service panic, and
                // cancels the countdown, because finishing the activity does not stop a
                // CountDownTimer and onFinish would otherwise fire later.
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, String.format("Mock mode end"+"Mock cancelled after %1$d ms", System.currentTimeMillis() - panicStartTime),
                        getScreenName(), "dialog");
                endMockModeApi();
                setResult(Activity.RESULT_OK);
                dialog.dismiss();
                countDownTimer.cancel();
                finish();
            }
        });
        dialog.show();
    }


    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    public class MockCountdownTimer extends CountDownTimer {
        public MockCountdownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into whole minutes and leftover seconds: 125000 ms gives 2
            // minutes and 125 - 120 = 5 seconds, shown as 02:05.
            String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
            expiryTimeView.setText(hms);
        }

        @Override
        public void onFinish() {
            // Timeout ends the drill like the exit dialog, adding a toast. No cancel is needed
            // because the timer has already finished.
            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TIME_OUT, "Mock mode time out", getScreenName(), "activity");
            endMockModeApi();
            setResult(Activity.RESULT_OK);
            makeToast(DrillPanicActivity.this, getString(R.string.mock_ended), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Sends a PUT with no body to endTestMode/<user id>. The request is queued asynchronously, and
     * every caller finishes the activity at once, so these callbacks run later.
     */
    private void endMockModeApi() {

        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_CALL, "End mock mode api", getScreenName(), "activity");

        try {

            String methodName = "endTestMode/" + AppPreferences.getUserId(this);
            String url = RequestManager.getInstance().getUrl(methodName);

            final Response.Listener responseListener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (response != null) {
                        // The body is parsed with Gson into ApiResponse2<String> to read its
                        // status and message.
                        ApiResponse2<String> registerResponse = gson.fromJson(response.toString(), new TypeToken<ApiResponse2<String>>() {
                        }.getType());

                        // Only an OK status clears DRILL_MODE. Any other status, a null response
                        // or a network error leaves the preference set and shows a toast.
                        if (registerResponse.getStatus().equals("OK")) {
                            PreferenceHelper.put(getApplicationContext(), PrefKey.DRILL_MODE,false);
                        } else {
                            Logger.log(tag, "Error: " + registerResponse.getMessage());
                            makeToast(DrillPanicActivity.this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        makeToast(DrillPanicActivity.this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                    }
                }
            };
            

            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Logger.log(tag, "volley Error : " + error.toString());
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.API_ERROR, CloveAnalyticsEvent.API_ERROR + error.toString(), getScreenName(),
                            "activity");
                    makeToast(DrillPanicActivity.this, getString(R.string.network_access_error), Toast.LENGTH_LONG).show();
                }
            };

            ApiRequest jsonReq = new ApiRequest(Request.Method.PUT, url, null, responseListener, errorListener);
            jsonReq.setTag(tag);
            RequestManager.getInstance().addToRequestQueue(jsonReq);

        } catch (Exception ex) {
            // Any exception while building or queuing the request is only logged, so the caller
            // still goes on to finish.
            Logger.log(tag, "Exception saving nominees : " + ex.toString());
        }
    }

    @Override
    public void onStop() {
        // Unregistering here means panic-end and close events that arrive after the screen stops
        // are not received.
        EventBus.getInstance().getBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onPanicEndFromFcm(CloveCMPanicEndMessage message) {
        if (!panicEnded) {
            endMockModeApi();
            final Dialog dialog = new Dialog(DrillPanicActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.needy_rescued_from_panic_dialog);
            dialog.setCanceledOnTouchOutside(true);
            TextView textView = dialog.findViewById(R.id.dialog_message_tv);
            textView.setText(getString(R.string.guardian_ended_sos));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    finish();
                }
            });

            Button closeButton = dialog.findViewById(R.id.ok_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        // Set even when it is already true, so only the first event of either kind acts.
        panicEnded = true;
    }

    @Subscribe
    public void onPanicClose(TryPanicClose close) {
        if (!panicEnded) {
            endMockModeApi();
            final Dialog dialog = new Dialog(DrillPanicActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.needy_rescued_from_panic_dialog);
            dialog.setCanceledOnTouchOutside(true);
            TextView textView = dialog.findViewById(R.id.dialog_message_tv);
            textView.setText(getString(R.string.guardian_ended_sos));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    finish();
                }
            });

            Button closeButton = dialog.findViewById(R.id.ok_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing()) {
                dialog.show();
            }
        }
        panicEnded = true;

    }

    @Override
    public String getScreenName() {
        return "C99_Mock_Screen";
    }
}

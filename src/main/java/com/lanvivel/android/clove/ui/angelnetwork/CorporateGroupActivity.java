/*
 * Shows one network's details from the intent and lets the user subscribe to or unsubscribe from
 * it after a confirmation dialog. The "subscribe" extra picks which buttons appear, and the
 * visible button label then travels as the action string through the dialog, the request and the
 * success toast. The network id fetches an HTML page that is shown in the WebView. A confirmed
 * action sends one PUT that carries the user id and the comma-joined ids of the "network" list.
 * Any response the listener receives finishes the screen with RESULT_OK. Both requests share one
 * Volley tag.
 */
package com.lanvivel.android.clove.ui.angelnetwork;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkAcceptRejectAPIInput;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.HtmlRequest;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.RequestManager;

public class CorporateGroupActivity extends CloveBaseActivity implements View.OnClickListener{

    private Toolbar toolbar;
    ImageView networkIconView;

    WebView orgDetailsWebView;
    /**
     * Network being shown, read from the "nw" extra. When it is null, no title, icon or HTML is
     * loaded, and the dialog gets an empty name.
     */
    AngelNetwork angelNetwork;
    TextView okButton;
    TextView cancelButton;
    TextView subUnsubButton;

    LinearLayout subUnsubLayout;
    LinearLayout subLayout;
    /**
     * Raw "subscribe" extra. "-1", "0" and "1" choose the button layout in onCreate; any other
     * value leaves the layout as inflated.
     */
    String subscribeState;

    /**
     * Serves as the screen name and as the Volley tag on both requests, so every request this
     * screen makes can be cancelled by one tag.
     */
    String tag = CorporateGroupActivity.class.getSimpleName();

    @Override
    public String getScreenName() {
        return tag;
    }

    /**
     * Replaced in onCreate by the "network" extra, so it can become null. The list supplies the
     * ids sent by sendNetworkInvite, not the single network shown.
     */
    ArrayList<AngelNetwork> networks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_corporate_group);

        toolbar = (Toolbar)findViewById(R.id.safty_tool_bar);
        networkIconView = (ImageView)findViewById(R.id.network_icon_iv);
        orgDetailsWebView = (WebView)findViewById(R.id.org_details);

        okButton = (TextView)findViewById(R.id.ok);
        cancelButton = (TextView)findViewById(R.id.cancel);
        subUnsubButton = (TextView)findViewById(R.id.sub_unsub);

        subUnsubLayout = (LinearLayout)findViewById(R.id.sub_unsub_layout);
        subLayout = (LinearLayout)findViewById(R.id.sub_layout);

        orgDetailsWebView.getSettings();
        orgDetailsWebView.setBackgroundColor(getResources().getColor(R.color.clove_new_dark_app_color));

        angelNetwork = (AngelNetwork) getIntent().getSerializableExtra("nw");

        subscribeState = getIntent().getStringExtra("subscribe");

        // Unchecked cast. The extra has to be a serialized ArrayList of AngelNetwork, or this line
        // throws ClassCastException.
        networks = (ArrayList<AngelNetwork>)getIntent().getSerializableExtra("network");

        Logger.log("co-network", "value "+subscribeState);
        if(networks != null) {
            Logger.log("co-network", "size " + networks.size());
        }
        // "-1" shows only OK. "0" shows the action button labelled Unsubscribe, and "1" labels it
        // Subscribe and hides subLayout while keeping its space (INVISIBLE).
        if(subscribeState.equals("-1")){
            subLayout.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            subUnsubLayout.setVisibility(View.GONE);
        }else if(subscribeState.equals("0")){
            okButton.setVisibility(View.GONE);
            subLayout.setVisibility(View.VISIBLE);
            subUnsubLayout.setVisibility(View.VISIBLE);
            // The label is more than display text. onClick passes it to showConfirmDialog and on
            // to the response handler, and both compare it ignoring case against "Subscribe" and
            // "Unsubscribe", so a changed label changes that matching.
            subUnsubButton.setText("Unsubscribe");
        }else if(subscribeState.equals("1")){
            subLayout.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.GONE);
            subUnsubButton.setText("Subscribe");
            subUnsubLayout.setVisibility(View.VISIBLE);
        }

        TextView toolbarTitleText = (TextView)findViewById(R.id.toolbar_title);

        if (angelNetwork != null) {

            toolbarTitleText.setText(angelNetwork.getName());

            ImageLoader.loadImage(this, networkIconView, angelNetwork.getImageUrl());

            // Asynchronous. The WebView stays empty until the HTML response arrives.
            loadNetworkInfo(angelNetwork.getId());

        }

        ImageView backButton = (ImageView)findViewById(R.id.toolbar_back_iv);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        subUnsubButton.setOnClickListener(this);
    }

    /**
     * Builds the path from the id, so id 42 asks for "safety/group/42/info", resolved by
     * RequestManager.getUrl. The body is taken as a String and rendered as HTML.
     */
    private void loadNetworkInfo(long id) {

        String url = RequestManager.getInstance().getUrl("safety/group/"+id+"/info");

        HtmlRequest stringRequest = new HtmlRequest(Request.Method.GET, url, null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {

                        loadHtml((String) response);
                    }

                    public void loadHtml(String response) {

                        String mimeType = "text/html";
                        String encoding = "UTF-8";

                        // A null base URL gives relative links and resources in the page nothing
                        // to resolve against. The page text is loaded as UTF-8 HTML.
                        orgDetailsWebView.loadDataWithBaseURL(null, response, mimeType, encoding, null);
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a NetworkError gives feedback. Other errors, such as a server error
                        // status, leave the page blank without a message.
                        if(error instanceof NetworkError){
                            AppUtils.showToast(CorporateGroupActivity.this, getString(R.string.checkyourinternet));

                        }
                    }
                }
        );

        stringRequest.setTag(tag);

        // Adding request to request queue
        RequestManager.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    public void onClick(View v) {

        // OK and Cancel both return RESULT_OK and close. Only the action button leads to a network
        // call.
        switch (v.getId()){

            case R.id.ok:

                setResult(RESULT_OK);
                finish();

                break;

            case R.id.cancel:

                setResult(RESULT_OK);
                finish();
                break;

            case R.id.sub_unsub:

               //subscribe/unsubscribe api
                showConfirmDialog(angelNetwork != null ? angelNetwork.getName() : "",subUnsubButton.getText().toString());
                break;
        }
    }

    /**
     * The message is set only when the action equals "Subscribe" or "Unsubscribe" ignoring case.
     * Any other action shows only the title. YES sends the request, while NO just cancels the
     * dialog and keeps the screen open.
     */
    private void showConfirmDialog(final String orgName, final String action){

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setTitle("Confirm?");

        if(action.equalsIgnoreCase("Subscribe")){
            builder.setMessage("Are you sure you want subscribe to "+orgName);
        }else if(action.equalsIgnoreCase("Unsubscribe")){
            builder.setMessage("Are you sure you want unsubscribe from "+orgName);
        }

        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        sendNetworkInvite(orgName,action);
                    }
                });

        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });


        builder.show();

    }

    /**
     * Logs a tap event first, so the event is recorded even when networks is null and nothing is
     * sent.
     */
    private void sendNetworkInvite(final String orgName, final String action){

        AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,
               "send_safety_network_invite",
                "C19_SelectCloverNetwork_FTU",
                "fragment");

        Gson gson = new Gson();

        // With a null list nothing is sent and no message is shown.
        if(networks != null) {
            String nosString = "";
            // Joins ids with commas between them, so networks with ids 4, 9 and 12 give "4,9,12".
            for (AngelNetwork ang : networks) {
                nosString += ang.getId();
                if (networks.indexOf(ang) < networks.size() - 1)
                    nosString += ",";
            }
            AngelNetworkAcceptRejectAPIInput apiInput = new AngelNetworkAcceptRejectAPIInput(AppPreferences.getUserId(this), nosString, AngelNetworkAcceptRejectAPIInput.STATUS.ACCEPT);

            try {
                // Gson turns the input object into JSON text, which is parsed back into the
                // JSONObject that ApiRequest takes. A failure in building the request lands in the
                // outer catch and shows the generic error toast.
                JSONObject j = new JSONObject(gson.toJson(apiInput));
                String url = RequestManager.getInstance().getUrl("acceptRejectOrganization");

                ApiRequest jsonObjReq = new ApiRequest(Request.Method.PUT,
                        url, j,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {

                                JSONObject jObj = (JSONObject) response;
                                handleResponse(jObj);

                            }

                            public void handleResponse(JSONObject response) {

                                try {

                                    if (response != null) {

                                        String status = response.getString("status");

                                        // A substring test, so any status that contains "OK"
                                        // counts as success. Any other status shows no toast but
                                        // still finishes below.
                                        if (status.contains("OK")) {

                                            if(action.equalsIgnoreCase("Subscribe")){
                                                AppUtils.showToast(CorporateGroupActivity.this, "You have subscribed successfully to  "+orgName);
                                            }else if(action.equalsIgnoreCase("Unsubscribe")){
                                                AppUtils.showToast(CorporateGroupActivity.this, "You have unsubscribed successfully from "+orgName);
                                            }
                                        }
                                    }else{
                                        AppUtils.showToast(CorporateGroupActivity.this, getString(R.string.unexpected_error));
                                    }

                                } catch (Exception ex) {

                                    AppUtils.showToast(CorporateGroupActivity.this, getString(R.string.unexpected_error));
                                }

                                // Reached after every response this listener handles, whether it
                                // succeeded, failed to parse or was null. The caller always gets
                                // RESULT_OK.
                                setResult(RESULT_OK);
                                finish();
                            }

                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On a Volley error the screen stays open after the toast, so the user can
                        // try the action again.
                        Logger.log(tag, "volley Error : " + error.toString());

                        AppUtils.showToast(CorporateGroupActivity.this, getString(R.string.unexpected_error));
                    }
                });

                jsonObjReq.setTag(tag);

                RequestManager.getInstance().addToRequestQueue(jsonObjReq);

            } catch (Exception e) {

                AppUtils.showToast(this, getString(R.string.unexpected_error));
            }
        }
    }
}

/*
 * Troubleshooting screen that posts a JSON description of the app, device and platform to the
 * app/support endpoint and shows the HTML it returns in a JavaScript-enabled WebView. After each
 * page load, when param1 was given, it sends the page a navigation message through a javascript:
 * URL. The page calls back into WebInterface, and a well-formed postMessage call reveals the
 * finish button. Skip and finish follow one rule: with param2 set the activity just finishes,
 * otherwise a tap is logged and the main home dashboard opens.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.model.SupportScreenRequest;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class SupportScreenFragment extends BaseFragment {


    private WebView webView;


    private ProgressBar progressBar;

    private Button finishButton,skipButton;

    public SupportScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Filled from the arguments in onCreate; a non-empty firstArg turns on the navigation message
     * and a non-empty secondArg makes skip and finish only close the activity.
     */
    private String firstArg,secondArg;
    /**
     * Puts both values into the argument bundle so they survive fragment recreation.
     */
    public static SupportScreenFragment newInstance(String arg1,String arg2) {
         SupportScreenFragment fragment = new  SupportScreenFragment();
        Bundle args = new Bundle();
        args.putString("param1", arg1);
        args.putString("param2", arg2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenName() {
        return Screen.troubleshooting.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = (View) inflater.inflate(AppResources.layout.fragment_support_screen, container, false);

        finishButton = (Button)contentView.findViewById(AppResources.id.btn_finish);
        skipButton = (Button)contentView.findViewById(AppResources.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.isNullOrEmpty(secondArg)){
                    getActivity().finish();
                }else{
                    logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.troubleshooting.toString()).setUiElementName2(UiElement.skip_button.toString()).setDescriptionKey2(Description.open_main_home_dashboard.toString()));
                    Navigator.openMainHomeDashboard(getActivity());
                }

            }
        });
        progressBar = (ProgressBar)contentView.findViewById(AppResources.id.progress_bar);
        webView=(WebView)contentView.findViewById(AppResources.id.support_screen_webview);
        // Registered before any content loads so script can reach WebInterface as
        // CoveWebInterface; from API 17 only its @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(new WebInterface(getActivity()),"CoveWebInterface");
        webView.getSettings().setJavaScriptEnabled(true);
        WebChromeClient wvcc = new WebChromeClient();
        webView.setWebChromeClient(wvcc);


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted (WebView view, String url,  Bitmap bitmap){
                super.onPageStarted(view, url, bitmap);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);

                // Runs after every page load, not only the first, so the message is sent again on
                // each navigation while firstArg is non-empty.
                if(!AppUtils.isNullOrEmpty(firstArg)) {

                    // Tell the loaded support page which section to navigate to
                    String tag = "DVC_DISCOVERY";
                    // Builds {"messageType":"UI_SUPPORT_NAV","data":{"tag":"DVC_DISCOVERY"}} and
                    // wraps it in single quotes as the argument to getMessage; this stays
                    // well-formed only while the JSON contains no single quote.
                    String javaScript = String.format("{\"messageType\":\"UI_SUPPORT_NAV\",\"data\":{\"tag\":\"%s\"}}", tag);
                    javaScript = "javascript:window.CoveWebInterface.getMessage('" + javaScript + "')";


                    final String script = javaScript;
                    // loadUrl must run on the UI thread; the direct call covers a fragment whose
                    // getActivity() is null, and WebViewClient callbacks already run on that
                    // thread.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(script);

                            }
                        });

                    } else {
                        webView.loadUrl(script);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Calling super keeps WebViewClient's default, which cancels the load on an SSL
                // error.
                super.onReceivedSslError(view, handler, error);
            }
        });

        // Started while the view is being created; the callbacks use webView and progressBar,
        // which are assigned above.
        fetchSupportContent();

        return contentView;
    }

    /**
     * Builds a SupportScreenRequest, serialises it with Gson and passes it through JSONObject to
     * get the body string; a JSONException there skips the request entirely and leaves the
     * progress bar showing.
     */
    private void fetchSupportContent() {
        SupportScreenRequest request = new SupportScreenRequest();
        request.setAppName(getActivity().getPackageName());
        request.setAppVersion("1.0.4");

        SupportScreenRequest.DeviceBean device = new SupportScreenRequest.DeviceBean();
        device.setManufacturer(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        device.setName(Build.BRAND);
        request.setDevice(device);

        SupportScreenRequest.PlatformBean platform = new SupportScreenRequest.PlatformBean();
        platform.setOsName("ANDROID");
        // The API level is sent as a string, for example 28 becomes "28".
        platform.setApiLevel(Build.VERSION.SDK_INT+"");
        platform.setOsVersion(Build.VERSION.RELEASE);
        request.setPlatform(platform);


        Gson gson = new Gson();
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(request));


        String URL1=RequestManager.getInstance().buildUrl("app/support");

        final String requestBody = jsonObject.toString();

        // On failure the error is logged, the progress bar hidden and a message shown.
        HtmlRequest tagsRequest=new HtmlRequest(Request.Method.POST,URL1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                displayHtml(response);

            }


            public void displayHtml(String html) {
                Logger.d("VOLLEY", html);
                // A null base URL makes the page's origin about:blank, so relative links in the
                // HTML have nothing to resolve against.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                progressBar.setVisibility(View.GONE);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("VOLLEY", error.toString());
                progressBar.setVisibility(View.GONE);
                Toast.makeText(webView.getContext(), AppResources.string.unexpected_error, Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            public byte[] getBody() {
                try {
                    // The body is the JSON string as UTF-8, matching getBodyContentType; Java
                    // always supports UTF-8, so the catch is not reached in practice.
                    return requestBody == null ? null : requestBody.getBytes("UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    // Decodes the raw bytes with the platform default charset, UTF-8 on Android,
                    // ignoring any charset in the headers; a null response gives an empty string.
                    responseString = new String(response.data);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }
        };

        // Uses RequestManager's shared retry policy; Volley delivers the listener callbacks on the
        // main thread, where touching the views is allowed.
        tagsRequest.setRetryPolicy(RequestManager.retryPolicy);
        RequestManager.getInstance().addToRequestQueue(tagsRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from postMessage, which runs on a WebView background thread, so the visibility and
     * colour change is posted to the UI thread while the click listener is set right away.
     */
    private void showFinishButton() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishButton.setVisibility(View.VISIBLE);
                finishButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.isNullOrEmpty(secondArg)){
                    getActivity().finish();
                }else{
                    logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create().setScreenName2(Screen.troubleshooting.toString()).setUiElementName2(UiElement.finish_button.toString()).setDescriptionKey2(Description.open_main_home_dashboard.toString()));
                    Navigator.openMainHomeDashboard(getActivity());
                }

            }
        });

    }

    /**
     * Bridge object the page reaches as CoveWebInterface; it keeps the activity passed at
     * registration for its toasts.
     */
    public class WebInterface {

        Context context;

        /** Instantiate the interface and set the context */
        public WebInterface(Context c) {
            context = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void logEvent() {
            // Logs at error level and shows a fixed toast each time the page calls it.
            Logger.e("Java Script Interface", "About us pagee load complted");
            Toast.makeText(context, "About us pagee load completed", Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public String postMessage(String json) {

            String messageType = null;
            try {
                JSONObject jsonObject = new JSONObject(json);
                // getString throws JSONException when the key is missing, so a valid object
                // without messageType also takes the error path.
                messageType = jsonObject.getString("messageType");

            } catch (JSONException e) {
                e.printStackTrace();

                JSONObject object = new JSONObject();
                try {
                    object.put("status", "ERROR");
                    object.put("message", "Can't proceed");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return object.toString();
            }

            JSONObject object = new JSONObject();
            try {
                object.put("status", "OK");
                object.put("message", "recieved");


                // Runs only after both puts succeed; a JSONException from either would skip it.
                showFinishButton();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // If all succeeds return a success message
            return object.toString();
        }


    }
}

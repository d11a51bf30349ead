/*
 * Shows an about screen. onCreate builds an HTML page from a fixed app-version heading plus
 * whatever watch firmware, model and serial numbers Analytics holds. It loads that page into one
 * WebView, while a second WebView loads a bundled asset page. getDebugInfo builds a longer text
 * from the same headings, the user and session ids from AppPreferences, a user-agent string, and
 * the saved nominees listed as guardians.
 */
package com.lanvivel.android.clove.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.model.server.MyNomineeModel;

import com.renvaria.android.titanwe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.AppInstance;
import unnamed.AppPreferences;
import unnamed.Analytics;
import unnamed.AppUtils;

public class AboutCloveActivity extends CloveBaseActivity {

    final private String simpleName = AboutCloveActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate; getDebugInfo reads preferences through it, so it must run
     * after onCreate.
     */
    Context context;
    private WebView webView;

    @Override
    public String getScreenName() {
        return simpleName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aboutapp_fragment);
        setToolbarTitle(R.string.about_clove);
        TextView toolbarText = (TextView) findViewById(R.id.toolbar_title);

        webView = (WebView) findViewById(R.id.terms_webview);

        context = this;

        toolbarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                if (clickCount == 10) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            AboutCloveActivity.this);
                    builder.setTitle("Debug info");
                    builder.setMessage(getDebugInfo(AboutCloveActivity.this));
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            clickCount = 0;
                        }
                    });
                    builder.create().show();
                }
            }
        });
        toolbarText.setOnClickListener(null);
        // The body is the version heading followed by the watch headings; fields Analytics leaves
        // empty add nothing.
        String simpleHtml = "<!DOCTYPE html>" +
                "<html>" +
                "<head>\n" +
                "\t<title>About Us</title>\n" +
                "\t<style>\n" +
                "\tbody {\n" +
                "\t\tpadding: 10px;\n" +
                "\t\tbackground-color: #F8DDC8;\n" +
                "\t\tcolor: #5C3C32;\n" +
                "\t\ttext-align: center;\n" +
                "\t\tfont-size: 12px;\n" +
                "\t}\n" +
                "\th2 {\n" +
                "\t\tfont-weight: normal;\n" +
                "\t}\n" +
                "\ta {\n" +
                "\t\tcolor: #5C3C32;\n" +
                "\t}\n" +
                "  </style>\n" +
                "</head>" +
                "<body>" + getAppVersionInfo() + getWatchInfo() + "</body>" +
                "</html>\n\n";
        // With a null base URL the page loads with an about:blank base, so relative links in the
        // markup would not resolve.
        webView.loadDataWithBaseURL(null, simpleHtml, "text/html", "UTF-8", null);

        WebView mywebView = (WebView)findViewById(R.id.webview1);
        // Loads a page packaged in the app's assets folder through the android_asset file URL.
        mywebView.loadUrl("file:///android_asset/aboutus.html");
    }

    /**
     * Static, so the count is shared by every instance of this activity and survives recreation;
     * only the dialog's dismiss listener sets it back to 0.
     */
    static int clickCount = 0;

    /**
     * Returns plain text sections separated by blank lines; each nominee adds one "Name: ...
     * Id..." line, and an empty nominee list leaves the Guardians part blank.
     */
    public String getDebugInfo(Context context) {
        String baseAgent = AppInstance.getInstance().getContext().getPackageName();
        // Keeps the text after the last dot of the package name, e.g. com.example.app gives app;
        // lastIndexOf returns -1 for a name without dots, so the whole name is kept.
        baseAgent = baseAgent.substring(baseAgent.lastIndexOf('.') + 1);

        PackageManager manager = AppInstance.getInstance().getContext().getPackageManager();
        String packageVersion = "";
        try {
            PackageInfo info = manager
                    .getPackageInfo(AppInstance.getInstance().getContext().getPackageName(), 0);
            packageVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Semicolons in the maker and model become spaces so they aren't read as extra separators,
        // e.g. app/2.0 (android/9;Maker/Model X).
        final String userAgent = baseAgent + "/" + packageVersion + " (android/"
                + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER.replace(";", " ") + "/"
                + Build.MODEL.replace(";", " ") + ")";
        ArrayList<MyNomineeModel> myNomineeModelArrayList = AppPreferences.getNominees(this);
        StringBuilder guardians = new StringBuilder("");
        for(MyNomineeModel myNomineeModel : myNomineeModelArrayList) {
            guardians.append("Name: "+myNomineeModel.getNomineeName()+" Id"+myNomineeModel.getId()+"\n");
        }
        return getAppVersionInfo() + getWatchInfo()
                + "User Id = " + AppPreferences.getUserId(this.context) + "\n\n" + "Session Id = " + AppPreferences.getUserCode(this.context)
                + "\n\n" + "API Url = https://prod.service.example/" + "\n\n" + "User Agent = "
                + userAgent + "\n\n Guardians = "+guardians;
    }

    /**
     * The version shown comes from the literal below, not from the installed package's versionName
     * that getDebugInfo reads.
     */
    public String getAppVersionInfo() {
        new SimpleDateFormat("ddMMyyyyhhmm");
        String version = "1.1.2";
        return "<h2>App Version: " + version + "</h2>";
    }

    /**
     * Appends one heading per non-empty Analytics value, in the order firmware, model, serial; if
     * none is set, it returns an empty string.
     */
    private String getWatchInfo() {
        String data = "";

        Analytics analytics = Analytics.getInstance();

        if (!AppUtils.isNullOrEmpty(analytics.getFirmwareVersion())) {
            data += "<h2>Firmware version: " + analytics.getFirmwareVersion() + "</h2>";
        }

        if (!AppUtils.isNullOrEmpty(analytics.getModelNumber())) {
            data += "<h2>Watch Model Number: " + analytics.getModelNumber() + "</h2>";
        }

        if (!AppUtils.isNullOrEmpty(analytics.getSerialNumber())) {
            data += "<h2>Watch Serial Number: " + analytics.getSerialNumber() + "</h2>";
        }
        return data;
    }
}

/*
 * Gives screens a base class that reports each screen's start and stop to Firebase Analytics,
 * using the name a subclass returns from getScreenName, and provides shared helpers for the
 * toolbar and custom toasts. onStart sets Firebase's current screen and logs an OPEN event, and
 * onStop logs a CLOSE event. Both go through logEvent2, which uses the CloveAnalyticsClient
 * singleton and so needs its initialize call to have run first. The toolbar helpers look up views
 * by fixed ids, so they work only after the subclass has set a layout that contains those views.
 */
package lanvivel.commons;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.analytics.CloveAnalyticsClient;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsEventModel;
import lanvivel.commons.analytics.CloveNewAnalyticsEventModel;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AppResources;
import unnamed.Logger;

/**
 * Base activity that logs analytics events when a screen is opened and closed.
 */

public abstract class CloveBaseActivity extends AppCompatActivity
{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        Bundle bundle = new Bundle();
        // The screen name is passed as both the screen name and the class override, so Firebase
        // reports the subclass's chosen name instead of the Java class name.
        FirebaseAnalytics.getInstance(CloveBaseActivity.this).setCurrentScreen(CloveBaseActivity.this,
                                                                               getScreenName(),
                                                                               getScreenName());
        CloveNewAnalyticsEventModel eventModel = new CloveNewAnalyticsEventModel();
        eventModel.setScreenName(getScreenName());

        // The event carries only the screen name; the OPEN or CLOSE kind travels as the Firebase
        // event name taken from CloveAnalyticsEvent.getEvent.
        logEvent2(CloveAnalyticsEvent.OPEN,eventModel);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Bundle bundle = new Bundle();
        CloveNewAnalyticsEventModel eventModel = new CloveNewAnalyticsEventModel();
        eventModel.setScreenName(getScreenName());

        // Mirrors onStart with a CLOSE event, logged before the superclass stops the activity, so
        // each start and stop of a screen gives one OPEN and one CLOSE event.
        logEvent2(CloveAnalyticsEvent.CLOSE,eventModel);

        super.onStop();
    }

    /**
     * Sets the title of the toolbar in the activity and makes its back button go back.
     * @param resId string resource of the title
     */
    public void setToolbarTitle(int resId)
    {
        // Needs a layout that already holds toolbar_title and toolbar_back_iv; the listener sends
        // a tap on the back image to onBackPressed, so it acts like the system back key.
        String titleText = getResources().getString(resId);
        ((TextView) findViewById(AppResources.id.toolbar_title)).setText(titleText);
        ImageView toolbarBackImage = (ImageView) findViewById(AppResources.id.toolbar_back_iv);
        toolbarBackImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    /**
     * Hides the back button from the toolbar
     */

    public void hideToolbarBackButton()
    {
        ImageView toolbarBackImage = (ImageView) findViewById(AppResources.id.toolbar_back_iv);
        // The layout may leave out hidden_view, which is hidden only when present, while the back
        // image is hidden without a check.
        if(findViewById(AppResources.id.hidden_view) != null)
            findViewById(AppResources.id.hidden_view).setVisibility(View.GONE);
        toolbarBackImage.setVisibility(View.GONE);
    }

    /**
     * Sets the toolbar divider to visible.
     */
    public void showToolbarDivider()
    {
        // If the layout has no toolbar_divider, findViewById returns null, and the resulting
        // exception is caught and printed instead of ending the activity.
        try
        {
            findViewById(AppResources.id.toolbar_divider).setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Supplies the name used for the screen-tracking call and for the open and close events; it is
     * called on every start and stop.
     */
    public abstract String getScreenName();

    /**
     * Inflates clove_custom_toast and puts msg in its toast_text view when that view exists; the
     * Toast is returned without being shown, so the caller must call show.
     */
    public static Toast makeToast(Context context,String msg,int duration)
    {
        LayoutInflater toastInflater = LayoutInflater.from(context);
        View customToastView = toastInflater.inflate(AppResources.layout.clove_custom_toast,null);
        TextView  toastMsg = (TextView) customToastView.findViewById(AppResources.id.toast_text);
        if(toastMsg!=null)
            toastMsg.setText(msg);
        Toast mCustomToast = new Toast(context);
        mCustomToast.setDuration(duration);
        mCustomToast.setView(customToastView);
        return mCustomToast;
    }

    public static Toast makeToastFromResource(Context context,int resourceID,int duration)
    {
        // Resolves the string resource with the given context, then builds the same custom toast
        // as makeToast.
        return makeToast(context,context.getResources().getString(resourceID),duration);
    }

    @SuppressWarnings("ConstantConditions")
    public void logLegacyEvent(CloveAnalyticsEvent analyticsEvent,String componentName,
                         String componentType,String description)
    {
        try
        {
            // Uses the older event format built from CloveAnalyticsEventModel; any failure,
            // including a null Firebase instance when CloveAnalyticsClient.initialize has not run,
            // is caught and only logged.
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().
                    logEvent(analyticsEvent.getEvent(), new CloveAnalyticsEventModel(componentName,componentType,description).getBundle());
        }
        catch (Exception ex)
        {
            Logger.log("BaseActivity","Firebase analytics failed");
        }
    }

    public void logEvent2( CloveAnalyticsEvent event, CloveNewAnalyticsEventModel model)
    {
        try
        {
            // Failures are swallowed here as in logLegacyEvent, so analytics errors never break
            // onStart or onStop; buildBundle is called a second time for the debug log line.
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().
                    logEvent(event.getEvent(),model.buildBundle());
            Logger.log("NewAnalytics",model.buildBundle().toString());
        }
        catch (Exception ex)
        {
            Logger.log("BaseActivity","Firebase analytics failed");
        }
    }

    /**
     * Logs when the activity is open.
     * @param screenName name of the opened screen
     */
    public void logActivityOpen(String screenName)
    {
        // Sends an empty component name, the screen name as the component type and "activity" as
        // the description, in the legacy format.
        logLegacyEvent(CloveAnalyticsEvent.OPEN,"",screenName,"activity");
    }
}

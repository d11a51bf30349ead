package lanvivel.commons.analytics;

import android.content.Context;

import lanvivel.commons.model.server.UserDataModel;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AppPreferences;
import unnamed.Logger;

/**
 * A singleton class responsible for handling analytics events in the app
 * This class provides a wrapper around the firebase client and clove based
 * firebase events. To utilise the methods provided here, other classes need to initialise the
 * client with a context before firing an event
 */
public class CloveAnalyticsClient
{
    /**
     * Eager singleton. The Firebase client is static and stays null until initialize is called.
     */
    private static CloveAnalyticsClient ourInstance = new CloveAnalyticsClient();
    private static FirebaseAnalytics mFirebaseAnalyticsClient;
    private static final String TAG = CloveAnalyticsClient.class.getSimpleName();


    public static CloveAnalyticsClient getInstance()
    {
        return ourInstance;
    }

    /**
     * Initialise the client with context so the app firebase api is set up. This will make subsequent
     * firebase analytics calls valid.
     * @param context context used to obtain the firebase client
     */
    public void initialize(Context context)
    {
        // Each call replaces the client and reads the stored user again, so calling it after
        // sign-up refreshes the user id and properties.
        mFirebaseAnalyticsClient = FirebaseAnalytics.getInstance(context);
        if(mFirebaseAnalyticsClient==null)
            Logger.e(TAG,"Analytics Client could not be initialized");
        else
        {
            //set user id, phone number and session id
            UserDataModel model = AppPreferences.getUserModel(context);
            // With no stored user, the user id and session id are left unchanged and the phone
            // property is set to "not-registered-yet".
            if(model!=null)
            {
                mFirebaseAnalyticsClient.setUserId(model.getId());
                mFirebaseAnalyticsClient.setUserProperty(CloveAnalyticsConstants.USER_PHONE_NUMBER_KEY,
                                                         model.getMobileNumber());
                mFirebaseAnalyticsClient.setUserProperty(CloveAnalyticsConstants.USER_SESSION_ID,
                                                         model.getSessionOrCode());
            }
            else
            {
                mFirebaseAnalyticsClient.setUserProperty(CloveAnalyticsConstants.USER_PHONE_NUMBER_KEY,
                                                         "not-registered-yet");
            }

        }
    }

    private CloveAnalyticsClient()
    {

    }

    /**
     * Get the firebase api object to interact with firebase
     */
    public FirebaseAnalytics getFirebaseAnalytics()
    {
        // Null until initialize; the callers shown here wrap its use in try/catch.
        return mFirebaseAnalyticsClient;
    }


    /**
     * Log a new firebase analytics event
     */
    public void logEvent(CloveAnalyticsEvent analyticsEvent,String componentName,
                         String componentType,String description)
    {
        try
        {
            // Before initialize this throws a NullPointerException, which is caught and logged
            // with its message.
            mFirebaseAnalyticsClient.
                    logEvent(analyticsEvent.getEvent(), new CloveAnalyticsEventModel(componentName,componentType,description).getBundle());
        }
        catch (Exception ex)
        {
            Logger.log("CloveAnalyticsClient","Firebase analytics failed"+ex.getMessage());
        }
    }

}

/*
 * Gives fragments two toast helpers that forward to CloveBaseActivity with the host activity, and
 * two ways to log an event to Firebase Analytics: the legacy one builds the bundle from three
 * strings, the new one from a prebuilt model.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsClient;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsEventModel;
import lanvivel.commons.analytics.CloveNewAnalyticsEventModel;

/**
 * Base of the app's fragments: the app's toasts and analytics events, as in CloveBaseActivity.
 * Analytics failures are only logged.
 */
public abstract class BaseFragment extends Fragment {

    /** The name the fragment's analytics events carry. */
    public abstract String getScreenName();

    public Toast makeToast(String message, int duration) {
        return CloveBaseActivity.makeToast(getActivity(), message, duration);
    }

    public Toast makeToast(int resourceId, int duration) {
        return CloveBaseActivity.makeToastFromResource(getActivity(), resourceId, duration);
    }

    /**
     * Alias of makeToast(int, int).
     */
    public Toast makeToastFromResource(int resourceId, int duration) {
        return makeToast(resourceId, duration);
    }

    public void logLegacyEvent(CloveAnalyticsEvent event, String componentName,
                               String componentType, String description) {
        // Any exception, from getting the client, building the bundle or logging, is caught so a
        // failed event never ends the screen's work.
        try {
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics().logEvent(event.getEvent(),
                    new CloveAnalyticsEventModel(componentName, componentType, description).getBundle());
        } catch (Exception ex) {
            Logger.log("BaseFragment", "Firebase analytics failed");
        }
    }

    public void logEvent(CloveAnalyticsEvent event, CloveNewAnalyticsEventModel model) {
        // Same guard as the legacy method; a null model or event also lands in the catch.
        try {
            CloveAnalyticsClient.getInstance().getFirebaseAnalytics()
                    .logEvent(event.getEvent(), model.buildBundle());
        } catch (Exception ex) {
            Logger.log("BaseFragment", "Firebase analytics failed");
        }
    }
}

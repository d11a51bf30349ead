/*
 * Keeps the app's local state in preferences through PreferenceHelper, keyed by PrefKey. Flags,
 * counters and plain strings are stored directly. Models and lists are turned into JSON by one
 * shared Gson instance and parsed back when read. Most list getters turn missing or unparsable
 * JSON into a new empty list, but getUserModel, getAngelNetworks, getSelectedNotifyContacts and
 * the fitness getters can return null, so callers must check. The start...Service methods launch
 * retrieval services from a short-lived thread, and three methods send Volley requests through
 * RequestManager, two of which write their result back into these preferences.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import lanvivel.commons.fitnesscommons.FitnessCloversRetrieveService;
import lanvivel.commons.fitnesscommons.FitnessIntentService;
import lanvivel.commons.fitnesscommons.model.FitnessAcceptedCloversGoalData;
import lanvivel.commons.fitnesscommons.model.FitnessCloverData;
import lanvivel.commons.fitnesscommons.model.FitnessData;
import lanvivel.commons.fitnesscommons.model.FitnessDefaultData;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.inbox.model.SurveyModel;
import lanvivel.commons.model.entities.NotificationType;
import lanvivel.commons.model.server.AngelNetwork;
import lanvivel.commons.model.server.AngelNetworkLocation;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MyResponsibilitiesModel;
import lanvivel.commons.model.server.UserDataModel;
import lanvivel.commons.panichandlernew.GuardianActionApiResponse;
import lanvivel.commons.panichandlernew.GuardianActionResponse;
import lanvivel.commons.thinkingaboutyou.ConnectionListRetrieveService;
import lanvivel.commons.thinkingaboutyou.TAUConnectionModel;
import lanvivel.commons.thinkingaboutyou.TAULogRetrieveService;
import lanvivel.commons.thinkingaboutyou.ThinkingAboutYouLog;
import lanvivel.commons.userdata.AngelNetworkRetrieveService;
import lanvivel.commons.userdata.MyInviteesRetrieveService;
import lanvivel.commons.userdata.MyNomineessRetrieveService;
import lanvivel.commons.userdata.MyResponsibilitiesRetrieveService;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class directly and never create an instance; every
 * value lives in preferences rather than in fields.
 */
public class AppPreferences {


    /**
     * Used both as a log tag and as the Volley tag of the three network requests below, so a
     * RequestQueue.cancelAll call with this string would cancel all of them together.
     */
    private static final String TAG = "bt" ;
    /**
     * The only Gson instance, reused by every save and read here. Changing its settings changes
     * the stored JSON format, and text written before such a change must still parse, or the
     * getters fall back to their empty or null results.
     */
    static Gson gson = new Gson();

    /**
     * Writes the whole model as JSON and also copies its id and session code under their own keys,
     * so getUserId and getUserCode can answer without parsing the JSON. userModel must not be
     * null, because its getters are called here.
     */
    public static void saveUserModel(Context context, UserDataModel userModel) {
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.USER_DATA_MODEL_JSON, gson.toJson(userModel));
        PreferenceHelper.put(context, PrefKey.USER_ID, userModel.getId());
        PreferenceHelper.put(context, PrefKey.USER_CODE, userModel.getSessionOrCode());
    }



    /**
     * Has no fallback to the stored model and returns "" when no id was ever saved.
     */
    public static String getUserId(Context context) {
        return PreferenceHelper.get(context, PrefKey.USER_ID, "");
    }

    /**
     * Prefers the separately stored code. When that key is empty it falls back to the code inside
     * the stored user model, and returns "" when no model is stored either.
     */
    public static String getUserCode(Context context) {
        String userCode = PreferenceHelper.get(context, PrefKey.USER_CODE, "");
        // Example: the USER_CODE key holds "" but the stored model's getSessionOrCode() gives
        // "abc", so the method returns "abc"; with no model stored it returns "".
        if (AppUtils.isNullOrEmpty(userCode)) {
            UserDataModel userModel = getUserModel(context);
            if (userModel != null) {
                userCode = userModel.getSessionOrCode();
            } else {
                userCode = "";
            }
        } else {
            userCode = PreferenceHelper.get(context, PrefKey.USER_CODE, "");
        }

        return userCode;
    }

    /**
     * Returns null when nothing is stored or when the JSON does not parse, because the parse
     * exception is swallowed. Callers must null-check before using the model.
     */
    public static UserDataModel getUserModel(Context context) {
        String model = PreferenceHelper.get(context.getApplicationContext(), PrefKey.USER_DATA_MODEL_JSON, "");
        UserDataModel userModel = null;
        if (!AppUtils.isNullOrEmpty(model)) {
            try {
                userModel = gson.fromJson(model, UserDataModel.class);
            } catch (Exception e) {
            }
        }
        return userModel;
    }

    /**
     * Replaces the whole stored nominee list with the given one. The full JSON is written to the
     * log before saving.
     */
    public static void saveNominees(Context context, ArrayList<MyNomineeModel> myNomineeModels) {
        String jsonLst = gson.toJson(myNomineeModels);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.USER_NOMINEES_JSON, jsonLst);
        Logger.log("Robin", "My nomiees before saving :" + jsonLst);
    }

    /**
     * Never returns null. Missing text, a failed preference read or unparsable JSON all end in a
     * new empty list.
     */
    public static ArrayList<MyNomineeModel> getNominees(Context context) {
        String jsonLst = null ;
        try
        {
             // If this read throws, jsonLst stays null and the method ends in the empty-list
             // result instead of failing.
             jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.USER_NOMINEES_JSON, "");
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        ArrayList<MyNomineeModel> myProcedureContacts = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds MyNomineeModel objects rather than generic maps. The other list
                // getters use the same approach.
                myProcedureContacts = gson.fromJson(jsonLst, new TypeToken<List<MyNomineeModel>>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return myProcedureContacts == null ? new ArrayList<MyNomineeModel>() : myProcedureContacts;
    }

     /**
      * Stores a single connection under TAU_CONNECTION_DATA_JSON. This key is separate from the
      * connection list kept under TAU_CONNECTION_LIST by saveTauConnections.
      */
     public static void saveTauConnection(Context context, TAUConnectionModel tauConnection) {
        String jsonLst = gson.toJson(tauConnection);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.TAU_CONNECTION_DATA_JSON, jsonLst);
        Logger.log("Robin", "My nomiees before saving :" + jsonLst);
    }


    /**
     * Defaults to true, unlike the boolean flags further down, so location counts as shared until
     * setLocationShared(context, false) is called.
     */
    public static boolean isLocationShared(Context context) {
        return PreferenceHelper.get(context, PrefKey.SHARE_LOCATION_STATE, true);
    }

    public static void setLocationShared(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.SHARE_LOCATION_STATE, state);
    }

    /**
     * Reads the same LOCATION key as getLocationOrDefault; the only difference is that this one
     * falls back to "".
     */
    public static String getLocation(Context context) {
        return PreferenceHelper.get(context, PrefKey.LOCATION, "");
    }
    public static String getLocationOrDefault(Context context,String defval) {
        return PreferenceHelper.get(context, PrefKey.LOCATION, defval);
    }

    /**
     * Stores the given string as is, without any JSON step. getHomeScreenData returns it
     * unchanged, or "" if nothing was saved.
     */
    public static void saveHomeScreenData(Context context, String data) {
        PreferenceHelper.put(context, PrefKey.HOME_SCREEN_DATA, data);
    }

    /**
     * The value is written to the log in full and then stored under ADDRESS through the
     * application context.
     */
    public static void saveAddress(Context context, String ph) {
        Logger.log(TAG, "Saved user phone number :" + ph);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.ADDRESS, ph);
    }


    public static String getHomeScreenData(Context context) {
        return PreferenceHelper.get(context, PrefKey.HOME_SCREEN_DATA, "");
    }

    public static String getAddress(Context context) {
        return PreferenceHelper.get(context.getApplicationContext(), PrefKey.ADDRESS, "");
    }

    public static void saveCustomTayMessage(Context context, String ph) {
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.CUSTOM_TAY_MSG, ph);
    }

    /**
     * When nothing is saved, returns the tay_dialog_msg resource text. The resource string is
     * looked up on every call, even when a saved message exists, because Java evaluates the
     * default argument first.
     */
    public static String getCustomTayMessage(Context context) {
        return PreferenceHelper.get(context.getApplicationContext(), PrefKey.CUSTOM_TAY_MSG, context.getResources().getString(AppResources.string.tay_dialog_msg));
    }

    /**
     * Never returns null. Missing or unparsable JSON yields a default-constructed
     * TAUConnectionModel, so callers cannot tell "none saved" from a saved empty model.
     */
    public static TAUConnectionModel getTauConnection(Context context) {
        String jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.TAU_CONNECTION_DATA_JSON, "");
        TAUConnectionModel tauConnectionModel = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                tauConnectionModel = gson.fromJson(jsonLst, new TypeToken<TAUConnectionModel>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return tauConnectionModel == null ? new TAUConnectionModel() : tauConnectionModel;
    }

    /**
     * This counter and the ones that follow store plain ints under their own keys and read back 0
     * when never set. Nothing here increments them, so callers compute the new total and write it.
     */
    public static void setTauNotificationCount(Context context, int count) {
        PreferenceHelper.put(context, PrefKey.TAU_NOTIFICATION_COUNT, count);
    }

    public static int getTauNotificationCount(Context context) {
        return PreferenceHelper.get(context, PrefKey.TAU_NOTIFICATION_COUNT, 0);
    }

    public static void setFitnessNotificationCount(Context context, int count) {
        PreferenceHelper.put(context, PrefKey.FITNESS_NOTIFICATION_COUNT, count);
    }

    public static int getFitnessNotificationCount(Context context) {
        return PreferenceHelper.get(context, PrefKey.FITNESS_NOTIFICATION_COUNT, 0);
    }

    public static void setSafetyNotificationCount(Context context, int count) {
        PreferenceHelper.put(context, PrefKey.SAFETY_NOTIFICATION_COUNT, count);
    }

    public static int getSafetyNotificationCount(Context context) {
        return PreferenceHelper.get(context, PrefKey.SAFETY_NOTIFICATION_COUNT, 0);
    }


    public static void setSafetyCloverToNotificationCount(Context context, int count) {
        PreferenceHelper.put(context, PrefKey.SAFETY_CLOVERTO_NOTIFICATION_COUNT, count);
    }

    public static int getSafetyCloverToNotificationCount(Context context) {
        return PreferenceHelper.get(context, PrefKey.SAFETY_CLOVERTO_NOTIFICATION_COUNT, 0);
    }

    /**
     * Replaces the stored log list with the given one and writes the full JSON to the log.
     */
    public static void saveTauLogs(Context context, ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> logsBeans) {
        String jsonLst = gson.toJson(logsBeans);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.TAU_LOG_LIST, jsonLst);
        Logger.log("Robin", "My nomiees before saving :" + jsonLst);
    }


    /**
     * Never returns null. Missing or unparsable text gives a new empty list.
     */
    public static ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> getTauLogs(Context context) {
        String jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.TAU_LOG_LIST, "");
        ArrayList<ThinkingAboutYouLog.DataBean.LogsBean> myProcedureContacts = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                myProcedureContacts = gson.fromJson(jsonLst, new TypeToken<List<ThinkingAboutYouLog.DataBean.LogsBean>>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return myProcedureContacts == null ? new ArrayList<ThinkingAboutYouLog.DataBean.LogsBean>() : myProcedureContacts;
    }

    // user connections for tau
    public static void saveTauConnections(Context context, ArrayList<TAUConnectionModel> tauConnectionModels) {
        // Stores the list under TAU_CONNECTION_LIST, separately from the single connection kept by
        // saveTauConnection.
        String jsonLst = gson.toJson(tauConnectionModels);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.TAU_CONNECTION_LIST, jsonLst);
        Logger.log("Robin", "My nomiees before saving :" + jsonLst);
    }

    /**
     * Never returns null. Missing or unparsable JSON gives a new empty list.
     */
    public static ArrayList<TAUConnectionModel> getTauConnections(Context context) {
        String jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.TAU_CONNECTION_LIST, "");
        ArrayList<TAUConnectionModel> tauConnectionModels = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                tauConnectionModels = gson.fromJson(jsonLst, new TypeToken<List<TAUConnectionModel>>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return tauConnectionModels == null ? new ArrayList<TAUConnectionModel>() : tauConnectionModels;
    }


    /**
     * Starts the service from a new thread, so the caller never waits on the start call. On
     * Android O and later it uses startForegroundService, and the platform then requires the
     * started service to call startForeground within a few seconds. Earlier versions use a plain
     * startService.
     */
    public static void startMyNomineesService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(context, MyNomineessRetrieveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(networkLocIntent);
                } else {
                    context.startService(networkLocIntent);
                }
            }
        });

        thread.start();
    }


    /**
     * Same start pattern as startMyNomineesService, for TAULogRetrieveService and without any
     * extras. startTauLogServiceFromSmile starts the same service differently.
     */
    public static void startTauLogService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(context, TAULogRetrieveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(networkLocIntent);
                } else {
                    context.startService(networkLocIntent);
                }
            }
        });

        thread.start();
    }

    /**
     * Same start pattern as startMyNomineesService, targeting ConnectionListRetrieveService.
     */
    public static void startConnectionListService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(context, ConnectionListRetrieveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(networkLocIntent);
                } else {
                    context.startService(networkLocIntent);
                }
            }
        });

        thread.start();
    }

    /*Network for locations*/
    public static void saveAngelNetworks(Context context, ArrayList<AngelNetwork> angelNetworks) {
        // Replaces the stored network list with the given one; getAngelNetworks reads it back from
        // the same key.
        String networks = gson.toJson(angelNetworks);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.USER_ANGLENETWORK, networks);
        Logger.log("Casey ", "all angel newtork " + networks);
    }

    /**
     * Stores location entries under their own key, ANGEL_NETWORK_LOCATION, separately from the
     * network list.
     */
    public static void saveAngelNetworkLocations(Context context, ArrayList<AngelNetworkLocation> angelNetworkLocations) {
        String angelNetworkLoc = gson.toJson(angelNetworkLocations);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.ANGEL_NETWORK_LOCATION, angelNetworkLoc);
        Logger.log("Casey ", "angel newtork Location" + angelNetworkLoc);
    }


    // Returns null when nothing is stored; an empty list when the stored value could not be parsed
    /**
     * Keeps the networks the user accepted on the stored user model; nothing is saved when no user
     * model is stored.
     */
    public static void saveAcceptedNetworksData(Context context, AcceptedNetworksData acceptedNetworksData) {
        // Read-modify-write on the stored user model: it loads the model, replaces its accepted
        // organizations, and saves it back. If no model is stored, the accepted list is dropped
        // without notice.
        UserDataModel userModel = getUserModel(context);
        if (userModel != null) {
            userModel.setOrganizationAccepted(acceptedNetworksData.getAcceptedNetworks());
            // saveUserModel also rewrites the USER_ID and USER_CODE keys from the same model, so
            // those stay consistent with the JSON.
            saveUserModel(context, userModel);
        }
    }

    public static ArrayList<AngelNetwork> getAngelNetworks(Context context) {
        String jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.USER_ANGLENETWORK, "");
        ArrayList<AngelNetwork> myProcedureContacts = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                myProcedureContacts = gson.fromJson(jsonLst, new TypeToken<List<AngelNetwork>>() {
                }.getType());

            } catch (Exception e) {
            }
            // Covers both a swallowed parse exception and stored JSON text "null", which Gson
            // parses to null. Only the "nothing stored" path skips this block and returns null.
            if (myProcedureContacts == null) {
                myProcedureContacts = new ArrayList<AngelNetwork>();
            }
        }
        return myProcedureContacts;
    }

    /**
     * Same start pattern as startMyNomineesService, targeting AngelNetworkRetrieveService.
     */
    public static void startAngelNetworkService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(context, AngelNetworkRetrieveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(networkLocIntent);
                } else {
                    context.startService(networkLocIntent);
                }
            }
        });

        thread.start();
    }




    /**
     * This flag and the onboarding flags below default to false, so a fresh install reports each
     * of these steps as not done until its setter stores true.
     */
    public static boolean isSignupDone(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_SIGNUP_DONE, false);
    }

    public static boolean isBtPairingDone(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_BT_PAIRING_DONE, false);
    }

    public static void setBtPairingDone(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_BT_PAIRING_DONE, state);
    }
    /**
     * Stores an int under APP_TYPE; getAppType reads it back as 0 when it was never set.
     */
    public static void setAppType(Context context, int state) {
        PreferenceHelper.put(context, PrefKey.APP_TYPE, state);
    }

    public static void setThinkingAboutYou(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.THINKING_ABOUT_YOU, state);
    }
    public static boolean isThinkingAboutYou(Context context) {
        return PreferenceHelper.get(context, PrefKey.THINKING_ABOUT_YOU, false);
    }

    public static void setSignupDone(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_SIGNUP_DONE, state);
    }

    public static boolean isSosWizardDone(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_SOS_WIZARD_DONE, false);
    }


    public static void setDndShown(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_DND_SHOWN, state);
    }

    public static boolean isDndShown(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_DND_SHOWN, false);
    }

    public static void setConversationWizardDone(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_CONVERSATION_WIZARD_DONE, state);
    }

    public static void setGuardianAdded(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_GUARDIAN_ADDED, state);
    }

    public static void setCloversAdded(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_CLOVERS_ADDED, state);
    }


    public static void setCloversNetworkAdded(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_CLOVERS_NETWORK_ADDED, state);
    }

    public static void setInitialSafetyScreen(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.INITIAL_SAFETY_SCREEN, state);
    }

    public static void setWhatsAppOnboardingDone(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_WHATS_APP_ONBOARDING_DONE, state);
    }

    public static boolean isWhatsAppOnboardingDone(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_WHATS_APP_ONBOARDING_DONE, false);
    }

    public static void setInviteSentScreen(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.INVITE_SENT_SCREEN, state);
    }

    /** Whether the safety onboarding got past its "invites sent" screen (setInviteSentScreen). */
    public static boolean isSecondInitialScreenDone(Context context) {
        return PreferenceHelper.get(context, PrefKey.INVITE_SENT_SCREEN, false);
    }

    public static boolean isInitialSafetyScreen(Context context) {
        return PreferenceHelper.get(context, PrefKey.INITIAL_SAFETY_SCREEN, false);
    }

    public static boolean isGuardianAdded(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_GUARDIAN_ADDED, false);
    }
    /**
     * Reads the same IS_GUARDIAN_ADDED key with the same default as isGuardianAdded, so both
     * methods always return the same value.
     */
    public static boolean isGuardianAddedAlt(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_GUARDIAN_ADDED, false);
    }

    public static boolean isCloversAdded(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_CLOVERS_ADDED, false);
    }

    public static boolean isCloversNetworkAdded(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_CLOVERS_NETWORK_ADDED, false);
    }

    public static boolean isConversationWizardDone(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_CONVERSATION_WIZARD_DONE, false);
    }

    public static void setSosWizardDone(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_SOS_WIZARD_DONE, state);
    }

    public static boolean isHelpWalkthroughDone(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_HELP_WALKTHROUGH_DONE, false);
    }
    public static int getAppType(Context context) {
        return PreferenceHelper.get(context, PrefKey.APP_TYPE, 0);
    }

    public static void setHelpWalkthroughDone(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_HELP_WALKTHROUGH_DONE, state);
    }
    /**
     * Writes the number to the log in full and then stores it through the application context.
     * getPhoneNumber returns "" when none is saved.
     */
    public static void savePhoneNumber(Context context, String ph) {
        Logger.log(TAG, "Saved user phone number :" + ph);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.USER_PHONE_NO, ph);
    }

    public static String getPhoneNumber(Context context) {
        return PreferenceHelper.get(context.getApplicationContext(), PrefKey.USER_PHONE_NO, "");
    }

    /**
     * Picks which saved contact list applies from the stored notification type. CUSTOMISE reads
     * the custom list, AT_WORK reads the work list, and OFF and ON return null. Any other constant
     * reads the home list.
     */
    public static ArrayList<ContactItem> getSelectedNotifyContacts(Context context) {
        NotificationType notifyPeoples = AppPreferences.getNotificationType(context);
        ArrayList<ContactItem> contacts = null;
        String jsonLst;
        // Java uses the default branch only when no case label matches, so its place before OFF
        // and ON does not change which branch runs. Example: AT_WORK with nothing saved gives an
        // empty list, while ON gives null.
        switch (notifyPeoples) {
            case CUSTOMISE:
                jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.SELECTED_CUSTOM_CONTACTS_FOR_NOTIFY, "");
                contacts = parseContacts(jsonLst);
                break;
            case AT_WORK:
                jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.SELECTED_WORK_CONTACTS_FOR_NOTIFY, "");
                contacts = parseContacts(jsonLst);
                break;
            default:
                jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.SELECTED_HOME_CONTACTS_FOR_NOTIFY, "");
                contacts = parseContacts(jsonLst);
                break;
            // OFF and ON yield null rather than an empty list, so callers can tell "no list
            // applies" apart from "the list is empty".
            case OFF:
                contacts = null;
                break;
            case ON:
                // The last case has no break, but nothing follows it, so control simply leaves the
                // switch.
                contacts = null;

        }
        return contacts;
    }
    /**
     * Never returns null. Empty, missing or unparsable text all give a new empty list, which is
     * what the three list branches above return when nothing was saved.
     */
    private static ArrayList<ContactItem> parseContacts(String jsonLst){
        ArrayList<ContactItem> contactItems = null ;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                contactItems = gson.fromJson(jsonLst, new TypeToken<List<ContactItem>>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return contactItems==null ? new ArrayList<ContactItem>() : contactItems;
    }

    /**
     * Reads a contact list under any caller-chosen key and never returns null. Missing or
     * unparsable text gives an empty list.
     */
    public static ArrayList<ContactItem> getContacts(Context context, PrefKey prefKey) {
        String jsonLst = PreferenceHelper.get(context.getApplicationContext(), prefKey, "");
        ArrayList<ContactItem> contactItems = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                contactItems = gson.fromJson(jsonLst, new TypeToken<List<ContactItem>>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return contactItems == null ? new ArrayList<ContactItem>() : contactItems;
    }

    /**
     * Stores under any caller-chosen key in the same JSON format that getContacts and
     * parseContacts read. Writing a SELECTED_..._FOR_NOTIFY key here therefore produces what
     * getSelectedNotifyContacts parses.
     */
    public static void saveContacts(Context context, ArrayList<ContactItem> contacts, PrefKey prefKey) {
        String jsonLst = gson.toJson(contacts);
        PreferenceHelper.put(context.getApplicationContext(), prefKey, jsonLst);
        Logger.log("Robin", "Selected contacts for notify saved :" + jsonLst);
    }

    /**
     * Replaces the stored responsibilities list with the given one and writes the full JSON to the
     * log.
     */
    public static void saveResponsibilities(Context context, ArrayList<MyResponsibilitiesModel> responsibilities) {
        String jsonLst = gson.toJson(responsibilities);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.USER_RESPONSIBILITIES, jsonLst);
        Logger.log("Robin", "My Responsibilities before saving :" + jsonLst);
    }


    /**
     * Never returns null. Missing or unparsable text gives a new empty list.
     */
    public static ArrayList<MyResponsibilitiesModel> getResponsibilities(Context context) {
        String jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.USER_RESPONSIBILITIES, "");
        ArrayList<MyResponsibilitiesModel> contactsModels = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                contactsModels = gson.fromJson(jsonLst, new TypeToken<List<MyResponsibilitiesModel>>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return contactsModels == null ? new ArrayList<MyResponsibilitiesModel>() : contactsModels;
    }

    /**
     * Same start pattern as startMyNomineesService, targeting MyResponsibilitiesRetrieveService.
     */
    public static void startResponsibilitiesService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(context, MyResponsibilitiesRetrieveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(networkLocIntent);
                } else {
                    context.startService(networkLocIntent);
                }
            }
        });

        thread.start();
    }

      // my invitees

    public static void saveInvitees(Context context, ArrayList<MyInviteesModel> invitees) {
        // Replaces the stored invitee list under USER_INVITEES and writes the full JSON to the
        // log.
        String jsonLst = gson.toJson(invitees);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.USER_INVITEES, jsonLst);
        Logger.log("Robin", "My Responsibilities before saving :" + jsonLst);
    }

    /**
     * Never returns null. Missing or unparsable text gives a new empty list.
     */
    public static ArrayList<MyInviteesModel> getInvitees(Context context) {
        String jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.USER_INVITEES, "");
        ArrayList<MyInviteesModel> contactsModels = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                contactsModels = gson.fromJson(jsonLst, new TypeToken<List<MyInviteesModel>>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return contactsModels == null ? new ArrayList<MyInviteesModel>() : contactsModels;
    }

    /**
     * Same start pattern as startMyNomineesService, targeting MyInviteesRetrieveService.
     */
    public static void startInviteesService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(context, MyInviteesRetrieveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(networkLocIntent);
                } else {
                    context.startService(networkLocIntent);
                }
            }
        });

        thread.start();
    }

    /**
     * Reads and parses the stored nominee list on every call and counts the entries whose status
     * equals NO_ACTION_YET. Example: statuses NO_ACTION_YET, ACCEPT, NO_ACTION_YET give 2. An
     * empty or missing list gives 0.
     */
    public static int countNoActionNominees (Context context)
    {
        ArrayList<MyNomineeModel> nomineeModels = getNominees(context);
        int count = 0 ;
        for(MyNomineeModel myNomineeModel : nomineeModels)
        {
            if(myNomineeModel.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue())
            {
                count++ ;
            }
        }
        return count ;
    }

    /**
     * Counts only ACCEPT entries in the stored nominee list; any other status is skipped. Example:
     * statuses ACCEPT, NO_ACTION_YET, ACCEPT give 2. Drill-mode nominees are kept under a
     * different key and are not counted.
     */
    public static int countAcceptedNominees (Context context)
    {
        ArrayList<MyNomineeModel> nomineeModels = getNominees(context);
        int count = 0 ;
        for(MyNomineeModel myNomineeModel : nomineeModels)
        {
            if(myNomineeModel.getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue())
            {
                count++ ;
            }
        }
        return count ;
    }
    public static final NotificationType getNotificationType(Context context) {
        context.getSharedPreferences(
                "feature-prefs", Context.MODE_PRIVATE);
        // ON is the result whenever nothing has been saved yet.
        NotificationType notificationType = NotificationType.ON;
        // The value is the JSON that saveNotificationType wrote. By default Gson writes an enum as
        // its quoted constant name, for example "AT_WORK" in quotes.
        String jsonLst = PreferenceHelper.get(context, PrefKey.NOTIFICATION_FEATURE_KEY, "");
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                notificationType = gson.fromJson(jsonLst, new TypeToken<NotificationType>() {
                }.getType());

            } catch (Exception e) {
                // Unparsable text also falls back to ON rather than failing.
                notificationType = NotificationType.ON;
            }
        }

        return notificationType;
    }

    public static void saveNotificationType(Context context, NotificationType notifyPeoples) {

        // Gson turns the enum constant into JSON text here, which getNotificationType later parses
        // back.
        String jsonLst = gson.toJson(notifyPeoples);
        PreferenceHelper.put(context, PrefKey.NOTIFICATION_FEATURE_KEY, jsonLst);
    }




    /**
     * Same start pattern as startMyNomineesService, targeting FitnessIntentService.
     */
    public static void startFitnessService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(context, FitnessIntentService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(networkLocIntent);
                } else {
                    context.startService(networkLocIntent);
                }
            }
        });

        thread.start();
    }



    /**
     * Same start pattern as startMyNomineesService, targeting FitnessCloversRetrieveService.
     */
    public static void startFitnessCloversService(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(context, FitnessCloversRetrieveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(networkLocIntent);
                } else {
                    context.startService(networkLocIntent);
                }
            }
        });

        thread.start();
    }
    /**
     * Writes through the given context. The matching getter reads through AppContext.get() instead
     * and does not use its context parameter.
     */
    public static void saveFitnessClovers(Context context, ArrayList<FitnessCloverData> myFitnessCloversModels) {
        String jsonLst = gson.toJson(myFitnessCloversModels);
        PreferenceHelper.put(context, PrefKey.USER_FITNESS_CLOVERS_JSON, jsonLst);
        Logger.log(TAG, "My clovers before saving :" + jsonLst);
    }

    /**
     * Returns null, not an empty list, when nothing is stored or the JSON does not parse. Callers
     * must null-check before iterating.
     */
    public static ArrayList<FitnessCloverData> getFitnessClovers(Context context) {
        String jsonLst = PreferenceHelper.get(AppContext.get(), PrefKey.USER_FITNESS_CLOVERS_JSON, "");
        Logger.log(TAG, "my clovers after jordan saving :" + jsonLst);
        ArrayList<FitnessCloverData> myFitnessCloversModels = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                myFitnessCloversModels = gson.fromJson(jsonLst, new TypeToken<List<FitnessCloverData>>() {
                }.getType());

                Logger.log(TAG, "my buddies after saving :" + myFitnessCloversModels);

            } catch (Exception e) {
            }
        }
        return myFitnessCloversModels ;
    }


    // accepted clovers

    public static void saveAcceptedFitnessClovers(Context context, ArrayList<FitnessCloverData> myFitnessCloversModels) {
        // Accepted clovers live under their own key, separate from the list stored by
        // saveFitnessClovers, even though both hold FitnessCloverData.
        String jsonLst = gson.toJson(myFitnessCloversModels);
        PreferenceHelper.put(context, PrefKey.USER_FITNESS_ACCEPTED_CLOVERS_JSON, jsonLst);
        Logger.log(TAG, "My accepted clovers before saving :" + jsonLst);
    }

    /**
     * Reads through AppContext.get() and returns null when the key is missing or its JSON does not
     * parse.
     */
    public static ArrayList<FitnessCloverData> getAcceptedFitnessClovers(Context context) {
        String jsonLst = PreferenceHelper.get(AppContext.get(), PrefKey.USER_FITNESS_ACCEPTED_CLOVERS_JSON, "");
        Logger.log(TAG, "my accepted buddies after jordan saving :" + jsonLst);
        ArrayList<FitnessCloverData> myFitnessCloversModels = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                myFitnessCloversModels = gson.fromJson(jsonLst, new TypeToken<List<FitnessCloverData>>() {
                }.getType());

                Logger.log(TAG, "my accepted buddies after saving :" + myFitnessCloversModels);

            } catch (Exception e) {
            }
        }
        return myFitnessCloversModels ;
    }

    /**
     * Stores a single FitnessDefaultData object; getFitnessDefaultData parses it back, or returns
     * null.
     */
    public static void saveFitnessDefaultData(Context context, FitnessDefaultData defaultData) {
        String jsonLst = gson.toJson(defaultData);
        PreferenceHelper.put(context, PrefKey.FITNESS_DEFAULT_DATA, jsonLst);
        Logger.log(TAG, "default data before saving :" + jsonLst);
    }

    /**
     * The context argument is not used; the read goes through AppContext.get(). The result is null
     * when nothing is stored or the JSON does not parse.
     */
    public static FitnessDefaultData getFitnessDefaultData(Context context) {
        String jsonLst = PreferenceHelper.get(AppContext.get(), PrefKey.FITNESS_DEFAULT_DATA, "");
        Logger.log(TAG, "my buddies after jordan saving :" + jsonLst);
        FitnessDefaultData data = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                data = gson.fromJson(jsonLst, new TypeToken<FitnessDefaultData>() {
                }.getType());

                Logger.log(TAG, "my buddies after saving :" + data);

            } catch (Exception e) {
            }
        }
        return data ;
    }

   // fitness data

    public static void saveFitnessGoalData(Context context, FitnessData goalData) {
        // Stores under FITNESS_GOAL_DATA, a different key from FITNESS_SUMMARY, even though both
        // methods take a FitnessData.
        String jsonLst = gson.toJson(goalData);
        PreferenceHelper.put(context, PrefKey.FITNESS_GOAL_DATA, jsonLst);
        Logger.log(TAG, "goal data before saving :" + jsonLst);
    }

    /**
     * Stores one goal object for the accepted clovers under USER_ACCEPTED_CLOVERS_GOAL_JSON.
     */
    public static void saveAcceptedCloversGoal(Context context, FitnessAcceptedCloversGoalData acceptedCloversGoal) {
        String jsonLst = gson.toJson(acceptedCloversGoal);
        PreferenceHelper.put(context, PrefKey.USER_ACCEPTED_CLOVERS_GOAL_JSON, jsonLst);
        Logger.log(TAG, "My accepted clovers goal before saving :" + jsonLst);
    }

    /**
     * Returns null when the key is missing or its JSON does not parse; the passed context is not
     * used.
     */
    public static FitnessAcceptedCloversGoalData getAcceptedCloversGoal(Context context) {
        String jsonLst = PreferenceHelper.get(AppContext.get(), PrefKey.USER_ACCEPTED_CLOVERS_GOAL_JSON, "");
        Logger.log(TAG, "my accepted clovers after jordan saving :" + jsonLst);
        FitnessAcceptedCloversGoalData data = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                data = gson.fromJson(jsonLst, new TypeToken<FitnessAcceptedCloversGoalData>() {
                }.getType());

                Logger.log(TAG, "my accepted clovers after saving :" + data);

            } catch (Exception e) {
            }
        }
        return data ;
    }



    /**
     * Stores the summary as JSON under FITNESS_SUMMARY, and getFitnessSummary reads it back from
     * that key.
     */
    public static void saveFitnessSummary(Context context, FitnessData fitnessData) {
        String jsonLst = gson.toJson(fitnessData);
        PreferenceHelper.put(context, PrefKey.FITNESS_SUMMARY, jsonLst);
        Logger.log(TAG, "fitness summary before saving :" + jsonLst);
    }

    /**
     * Returns null when the key is missing or its JSON does not parse; the passed context is not
     * used.
     */
    public static FitnessData getFitnessSummary(Context context) {
        String jsonLst = PreferenceHelper.get(AppContext.get(), PrefKey.FITNESS_SUMMARY, "");
        Logger.log(TAG, "my accepted clovers after jordan saving :" + jsonLst);
        FitnessData data = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                data = gson.fromJson(jsonLst, new TypeToken<FitnessData>() {
                }.getType());

                Logger.log(TAG, "fitness summary after saving :" + data);

            } catch (Exception e) {
            }
        }
        return data ;
    }

    /**
     * Replaces the whole stored log with the given list; it does not append to it.
     */
    public static void saveFitnessLog(Context context, ArrayList<FitnessData> fitnessDataList ) {
        String jsonLst = gson.toJson(fitnessDataList);
        PreferenceHelper.put(context, PrefKey.FITNESS_LOG, jsonLst);
        Logger.log(TAG, "fitness Log before saving :" + jsonLst);
    }

    public static ArrayList<FitnessData> getFitnessLog(Context context) {
        String jsonLst = PreferenceHelper.get(AppContext.get(), PrefKey.FITNESS_LOG, "");
        ArrayList<FitnessData> data = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                // The TypeToken names ArrayList directly, so the parsed value matches the return
                // type without a conversion step.
                data = gson.fromJson(jsonLst, new TypeToken<ArrayList<FitnessData>>() {}.getType());
                Logger.log(TAG, "fitness log after saving :" + data);
            } catch (Exception e) {
            }
        }
        // Null when nothing is stored or parsing failed. Unlike the nominee and contact getters,
        // there is no empty-list fallback.
        return data ;
    }

    /**
     * Stores the goal list under FITNESS_GOAL_LIST, separate from FITNESS_LOG, though both hold a
     * list of FitnessData.
     */
    public static void saveFitnessGoalList(Context context, ArrayList<FitnessData> fitnessDataList ) {
        String jsonLst = gson.toJson(fitnessDataList);
        PreferenceHelper.put(context, PrefKey.FITNESS_GOAL_LIST, jsonLst);
        Logger.log(TAG, "fitness Log before saving :" + jsonLst);
    }

    /**
     * Returns null when the key is missing or its JSON does not parse, so callers must null-check.
     */
    public static ArrayList<FitnessData> getFitnessGoalList(Context context) {
        String jsonLst = PreferenceHelper.get(AppContext.get(), PrefKey.FITNESS_GOAL_LIST, "");
        ArrayList<FitnessData> data = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                data = gson.fromJson(jsonLst, new TypeToken<ArrayList<FitnessData>>() {}.getType());
                Logger.log(TAG, "fitness goal list after saving :" + data);
            } catch (Exception e) {
            }
        }

        return data ;
    }

    public static boolean isXiaomiCheckDone(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_XIOMI_CHECK_DONE, false);
    }

    public static void setXiaomiCheckDone(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_XIOMI_CHECK_DONE, state);
    }

    /**
     * Drill-mode nominees use their own key, DRILL_MODE_NOMINEES, so saving them never overwrites
     * the list read by getNominees and the count methods.
     */
    public static void saveDrillModeNominees(Context context, ArrayList<MyNomineeModel> myNomineeModels) {
        String jsonLst = gson.toJson(myNomineeModels);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.DRILL_MODE_NOMINEES, jsonLst);
        Logger.log("Robin", "My nomiees before saving :" + jsonLst);
    }

    /**
     * Never returns null. Missing or unparsable text gives a new empty list.
     */
    public static ArrayList<MyNomineeModel> getDrillModeNominees(Context context) {
        String jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.DRILL_MODE_NOMINEES, "");
        ArrayList<MyNomineeModel> myProcedureContacts = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                myProcedureContacts = gson.fromJson(jsonLst, new TypeToken<List<MyNomineeModel>>() {
                }.getType());

            } catch (Exception e) {
            }
        }
        return myProcedureContacts == null ? new ArrayList<MyNomineeModel>() : myProcedureContacts;
    }

    /**
     * Cheer count is stored as a plain int and reads back 0 when never set.
     */
    public static void setFitnessCheerCount(Context context, int count) {
        PreferenceHelper.put(context, PrefKey.FITNESS_CHEER_COUNT, count);
    }

    public static int getFitnessCheerCount(Context context) {
        return PreferenceHelper.get(context, PrefKey.FITNESS_CHEER_COUNT, 0);
    }

    public static void setTauAcceptRejectCount(Context context, int count) {
        PreferenceHelper.put(context, PrefKey.TAU_NOTIFICATION_ACCEPTREJECT_COUNT, count);
    }
    public static int getTauAcceptRejectCount(Context context) {
        return PreferenceHelper.get(context, PrefKey.TAU_NOTIFICATION_ACCEPTREJECT_COUNT, 0);
    }


    public static void setTauMessageCount(Context context, int count) {
        PreferenceHelper.put(context, PrefKey.TAU_MESSAGE_COUNT, count);
    }
    public static int getTauMessageCount(Context context) {
        return PreferenceHelper.get(context, PrefKey.TAU_MESSAGE_COUNT, 0);
    }

    /**
     * Stores the given value as a plain string under USER_OTP.
     */
    public static void saveUserOtp(Context context, String otp) {
        PreferenceHelper.put(context, PrefKey.USER_OTP, otp);
    }

    public static void saveAuthToken(Context context, String token) {
        PreferenceHelper.put(context, PrefKey.AUTH_TOKEN, token);
    }

    /**
     * Returns the token exactly as saved, or "" when none is saved, so callers have to treat "" as
     * "no token".
     */
    public static String getAuthToken(Context context) {
        return  PreferenceHelper.get(context, PrefKey.AUTH_TOKEN, "");
    }


    /**
     * Unlike the other start methods, this one uses startService on every Android version and adds
     * a boolean extra. Any reader of that extra has to use the exact key "isFrromSmile" written
     * here.
     */
    public static void startTauLogServiceFromSmile(final Activity activity , final boolean isFromSmile) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent networkLocIntent = new Intent(activity, TAULogRetrieveService.class);
                networkLocIntent.putExtra("isFrromSmile", isFromSmile);
                activity.startService(networkLocIntent);
            }
        });

        thread.start();

    }


    /**
     * Stores the whole API response wrapper, not just its list, so the reader has to parse the
     * wrapper and then pull the list out of it.
     */
    public static void saveGuardianActions(Context context, GuardianActionApiResponse data) {
        String jsonLst = gson.toJson(data);
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.GUARDIAN_ACTIONS, jsonLst);
    }

    /**
     * Never returns null. A failed read, missing text, unparsable JSON or a wrapper whose
     * getData() is null all give a new empty list.
     */
    public static List<GuardianActionResponse> getGuardianActions(Context context) {
        String jsonLst = null;
        try {
            jsonLst = PreferenceHelper.get(context.getApplicationContext(), PrefKey.GUARDIAN_ACTIONS, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<GuardianActionResponse> actions = null;
        if (!AppUtils.isNullOrEmpty(jsonLst)) {
            try {
                // Parses the stored wrapper and returns only its getData() list. toString() on a
                // String returns the same text.
                actions = gson.fromJson(jsonLst.toString(), GuardianActionApiResponse.class).getData();
            } catch (Exception e) {
            }
        }
        return actions == null ? new ArrayList<GuardianActionResponse>() : actions;
    }

    public static boolean isSurveyed(Context context) {
        return PreferenceHelper.get(context, PrefKey.IS_SURVEYED, false);
    }

    public static void setSurveyed(Context context, boolean state) {
        PreferenceHelper.put(context, PrefKey.IS_SURVEYED, state);
    }

    /**
     * Stores the survey as a raw string; getSurvey returns it unchanged, or "" when absent.
     */
    public static void saveSurvey(Context context, String survey) {
        PreferenceHelper.put(context.getApplicationContext(), PrefKey.SURVEY, survey);
    }

    public static String getSurvey(Context context) {
        return PreferenceHelper.get(context.getApplicationContext(), PrefKey.SURVEY, "");
    }

    /**
     * Posts a survey answer and, on success, clears the survey state. The request runs
     * asynchronously through RequestManager, so this method returns before any reply arrives.
     */
    public static void submitSurveyAnswer(final Context context, SurveyModel surveyModel, String answer) {
        try
        {
            // The question id and answer are inserted into the path without any encoding. Example:
            // question 12 with answer "yes" gives the path survey/answer/12/yes.
            String REQ_URL = RequestManager.getInstance().getUrl("survey/answer/" + surveyModel.getQuestionId() + "/" + answer);

            // The body is an empty JSON object; all data travels in the URL path.
            JSONObject object = new JSONObject();

            ApiRequest apiRequest = new ApiRequest(Request.Method.POST, REQ_URL, object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleSuccess(response);
                }

                public void handleSuccess(JSONObject response) {
                    Logger.log("survey", "api success " + response.toString());
                    // A successful reply marks the survey as not pending and resets the shown
                    // counter to 0, so later checks start counting again from zero.
                    AppPreferences.setSurveyed(context, false);
                    AppPreferences.setSurveyShownCount(context, 0);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure, only a log line is written; the surveyed flag and shown count
                    // keep their current values.
                    Logger.log("survey", "volley error ");
                }
            });
            apiRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(apiRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception in survey answer " + e.toString());
        }

    }

        /**
         * Stores how many times the survey was shown; submitSurveyAnswer resets it to 0 after a
         * successful answer.
         */
        public static void setSurveyShownCount(Context context, int count) {
        PreferenceHelper.put(context, PrefKey.SURVEY_SHOWN_COUNT, count);
    }
    public static int getSurveyShownCount(Context context) {
        return PreferenceHelper.get(context, PrefKey.SURVEY_SHOWN_COUNT, 0);
    }

    /**
     * Stores the referral response string as is; getAppReferralResponse returns it, or "" when
     * absent.
     */
    public static void saveAppReferralResponse(Context context, String response) {
        PreferenceHelper.put(context, PrefKey.APP_REFERRAL_RESPONSE, response);
    }

    public static String getAppReferralResponse(Context context) {
        return PreferenceHelper.get(context, PrefKey.APP_REFERRAL_RESPONSE,"");
    }

    /**
     * Stores the given referrer data string under APP_REFERRER_DATA.
     */
    public static void saveAppReferrerData(Context context, String response) {
        PreferenceHelper.put(context, PrefKey.APP_REFERRER_DATA, response);
    }

    /**
     * Written by sendAppReferral's success handler with the server reply text;
     * getAppReferrerDataResponse reads it back.
     */
    public static void saveAppReferrerDataResponse(Context context, String response) {
        PreferenceHelper.put(context, PrefKey.APP_REFERRER_DATA_RESPONSE, response);
    }

    public static String getAppReferrerDataResponse(Context context) {
        return PreferenceHelper.get(context, PrefKey.APP_REFERRER_DATA_RESPONSE,"");
    }

    /**
     * Posts the referrer data to the app/referral endpoint and stores the server's reply. Failures
     * only log and leave the stored reply unchanged.
     */
    public static void sendAppReferral(final Context context, String referrerData) {
        try
        {
            String REQ_URL = RequestManager.getInstance().getUrl("app/referral");
            JSONObject jsonObject = null;
           try {
               jsonObject = new JSONObject();
               // The body is a single field, {"referrerData": value}. If put throws, the already
               // created empty object is sent instead.
               jsonObject.put("referrerData", referrerData);
           } catch (JSONException e) {
               e.printStackTrace();
           }

            ApiRequest apiRequest = new ApiRequest(Request.Method.POST, REQ_URL, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleSuccess(response);
                }

                public void handleSuccess(JSONObject response) {
                    Logger.log("Morgan", "api success " + response.toString());
                    // The whole reply JSON is saved as text, replacing any earlier reply.
                    AppPreferences.saveAppReferrerDataResponse(context,response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log("Morgan", "volley error ");
                }
            });
            apiRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(apiRequest);
        } catch (Exception e) {
            Logger.log(TAG, "Exception in survey answer " + e.toString());
        }

    }

    /**
     * Sends a PUT for the given referral id, authenticated by a header built from the number and
     * secret. The reply is only logged and nothing is stored.
     */
    public static void sendReferralWithCredentials(final Context context,String referralID, String number, String secret) {
        try
        {
            String REQ_URL = RequestManager.getInstance().getUrl("app/referral/" + referralID);
            HashMap<String,String> headers = new HashMap<>();
    String encodedString = "";
        try {
           // Base64 of "number:secret" in UTF-8. Example: number "123" and secret "abc" give
           // "123:abc", which encodes to "MTIzOmFiYw==". Base64.DEFAULT adds a trailing newline,
           // which trim removes.
           encodedString =   Base64.encodeToString((number+ ":" +secret).getBytes("UTF-8"), Base64.DEFAULT).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
            // If the encoding above threw, this header is sent with the empty initial value.
            headers.put("x-clove-auth-token",encodedString);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                // The body repeats the mobile number that the auth header already carries, as
                // {"mobileNumber": number}.
                jsonObject.put("mobileNumber", number);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // ApiJsonRequestWithHeaders takes the extra header map as its last argument, so the
            // auth header travels with this request only.
            ApiJsonRequestWithHeaders apiRequest = new ApiJsonRequestWithHeaders(Request.Method.PUT, REQ_URL, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleSuccess(response);
                }

                public void handleSuccess(JSONObject response) {
                    // A successful reply is only logged; nothing is written to preferences.
                    Logger.log("Morgan", "api success " + response.toString());

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log("Morgan", "volley error ");
                }
            },headers);
            apiRequest.setTag(TAG);
            RequestManager.getInstance().addToRequestQueue(apiRequest);
        } catch (Exception e) {
            // Exceptions are logged under the same text used by the survey call, so log lines
            // alone do not tell which request failed.
            Logger.log(TAG, "Exception in survey answer " + e.toString());
        }
    }

}

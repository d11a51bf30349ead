/*
 * Holds the fixed description strings that analytics events carry, as implicitly public static
 * final String constants that any code implementing or referencing the interface shares. Each
 * value is the exact text recorded, so editing a value changes what is reported, while renaming a
 * constant does not. A few values are format patterns with a positional placeholder: %1$d takes an
 * integer and %1$s takes any object, and these must be passed through String.format before use.
 * Some constants share one value, so events logged with either cannot be told apart by this
 * string.
 */
package lanvivel.commons.analytics;

public interface CloveAnalyticsDescriptionStrings {
    String HANDLE_FITNESS_CLOVER_REQUEST = "Handle Fitness Clover Request";
    String CANCEL_FITNESS_CLOVER_REQUEST = "Cancel Fitness Clover Request";
    String CREATING_FITNESS_GOAL = "Creating Fitness Goal";
    String UPDATE_FITNESS_GOAL = "Update Fitness Goal";
    String FETCHING_FITNESS_GOAL_LIST = "Fetch Fitness Goal";
    String FETCHING_FITNESS_HISTORY = "Fetch Fitness History";
    String FETCHING_FITNESS_SUMMARY = "Fetch Fitness Summary";
    String FETCHING_ACCEPTED_CLOVERS_LIST = "Fetching Accepted Clovers";
    String FETCHING_ACCEPTED_CLOVERS_GOAL_LIST = "Fetching Accepted Clovers Goal";
    String SAVING_FITNESS_CONFIG = "Saving Fitness Config";
    String SAVING_FITNESS_HISTORY = "Saving Fitness History";
    String FITNESS_CHEER_NOTIFICATION_SWIPE = "Fitness Notification Swipe";
    String FETCHING_FITNESS_DEFAULT_DATA = "Fetch Fitness Default Data";
    String EDIT_USER_WEIGHT_HEIGHT = "Edit User Weight Height";
    String PHONE_LOCATOR_SCREEN = "Phone Locator Screen";
    String DISMISSED_PHONE_LOCATOR_SCREEN = "Dismissed Phone Locator Screen";
    /**
     * The panic and safety-network values in this group are snake_case identifiers rather than the
     * spaced phrases above. Both styles are kept exactly as written, since each value is matched
     * as exact text.
     */
    String OPEN_PANIC_LISTVIEW_SCREEN = "open_panic_user_list_view";
    String OPEN_PANIC_MAP_SCREEN = "open_panic_user_map_view";
    String OPEN_CALL_POLICE_INTENT = "open_call_intent";
    String OPEN_MAPS_NAVIGATION_INTENT = "open_maps_navigation_intent";
    String SHARE_PANIC_LOCATION = "share_panic_user_location";
    String DISMISS_CALL_CONFIRM_DIALOG = "dismiss_call_confirm_dialog";
    String OPEN_CALL_CONFIRM_DIALOG = "open_call_confirm_dialog";
    String OPEN_PANIC_CANCEL_DIALOG = "open_panic_cancel_dialog";
    String OPEN_PANIC_HANDLE_DIALOG = "open_panic_handle_dialog";
    String OPEN_PANIC_DASHBOARD_SCREEN = "open_panic_dashboard_screen";
    String OPEN_PANIC_WARN_SCREEN = "open_panic_warn_screen";
    String OPEN_SHARE_LOCATION_SMS = "open_share_location_sms_intent";
    String HOME_PHONE_LOCATOR_DISABLE = "Home_PhoneLocator_Disable";
    String HOME_PHONE_LOCATOR_ENABLE = "Home_PhoneLocator_Enable";
    String SEND_SAFETY_NETWORK_INVITE = "send_safety_network_invite";
    /**
     * Constant names and values do not always match word for word. This one sends
     * "alert_safety_contact" and DELETE_SAFETY_CONTACT_INVITE sends "delete_safety_contact", so
     * search the records by value, not by constant name.
     */
    String ALERT_ALL_SAFETY_CONTACTS = "alert_safety_contact";
    String ACCEPT_SAFETY_CONTACT_INVITE = "accept_safety_net_contact_invite";
    String OPEN_SAFETY_CONTACT_INVITE = "open_safety_net_contact_invite";
    String SEND_SAFETY_CONTACT_INVITE = "send_safety_contact_invite";
    String DELETE_SAFETY_CONTACT_INVITE = "delete_safety_contact";
    String ADD_FITNESS_CLOVERS = "Add Fitness Clovers";
    String MANAGE_FITNESS_INVITES = "Message Fitness Clover";
    String FITNESS_CLOVERS = "Fitness Clovers";
    String MANAGE_CLOVERS_LIST = "Manage Clovers List";
    String FITNESS_NOTIFICATION = "Fitness Notification";
    String FITNESS_GOAL = "Fitness Goal";
    String FITNESS_HOME = "Fitness Home";
    String FITNESS_PROFILE = "Fitness Profile";
    String FITNESS_HISTORY = "Fitness History";
    String FITNESS_HOME_RIGHT_NAVIGATION = "Fitness Home Right Navigation";
    String FITNESS_HOME_LEFT_NAVIGATION = "Fitness Home Left Navigation";
    String OPEN_BURGER_MENU = "Open Burger Menu";
    String DECLINE_REQUEST = "decline";
    String FITNESS_HISTORY_MONTHLY_VIEW = "FitnessHistory Monthly View";
    String FITNESS_HISTORY_WEEKLY_VIEW = "FitnessHistory Weekly View";
    String TAP_TERMS_CONDITIONS = "T&C link";
    String UNFRIEND_FITNESS_CLOVER = "Unfriend Fitness Clover";
    /**
     * Onboarding tap values mix separators: "Phone_Submit" has an underscore and "OTP Submit" has
     * a space, and each is recorded exactly as written.
     */
    String TAP_PHONE_SUBMIT = "Phone_Submit";
    String TAP_OTP_SUBMIT = "OTP Submit";
    String TAP_OTP_RESEND = "Resend OTP";
    String TAP_TRY_PAIRING = "Pair Again";
    String TAP_NEXT = "Next";
    String SET_PROFILE = "Setup Profile";
    String HOME_SCREEN_DATA = "Home Screen Data";
    String HOME_CARDS_SWIPE = "Home Cards Swipe";
    String HOME_CARDS_TAP = "Home Card Tap";
    String HOME_INVITE_BUDDIES_BUTTON = "Home_Invite_Buddies";
    String HOME_SAFETY_BUTTON = "Home_SafetyButton";
    String HOME_FITNESS_BUTTON = "Home_FitnessButton";
    /**
     * This is a format pattern: String.format(MENU_ITEM, 3) yields "Menu_3". The %1$d conversion
     * needs an integral argument such as an int or long, and a String argument throws
     * IllegalFormatConversionException.
     */
    String MENU_ITEM = "Menu_%1$d";
    /**
     * TAU_AUTOMATIC_ACTIVATED and DOUBLETAP both hold "watch_doubletap", and MULTITAP and
     * SOS_ACTIVATED both hold "watch_multitap", so each pair reports the same text.
     * LOCATOR_ACTIVATED is the only single-tap value.
     */
    String TAU_AUTOMATIC_ACTIVATED = "watch_doubletap";
    String LOCATOR_ACTIVATED = "watch_singletap";
    String MULTITAP = "watch_multitap";
    String DOUBLETAP = "watch_doubletap";
    String SOS_ACTIVATED = "watch_multitap";
    String HELPWALKTHROUGH = "HELP WALK THROUGH";
    String SOS_DEACTIVATED = "SOS_Deactivated";
    String TAU_ACCEPT_REQUEST = "Accept TAY Request";
    String TAU_REJECT_REQUEST = "Reject TAY Request";
    String TAU_SMILE_BACK = "Smile Back";
    String HOME_NOTIFICATIONS = "Home_Notifications";
    String HOME_TAY_BUTTON = "Home_TAYButton";
    String HOME_NETWORK_BUTTON = "Home_NetworkButton";
    String HOME_PROFILE_BUTTON = "Home_ProfileButton";
    String TAU_SELECT_PERSON = "TAY_SelectPerson";
    String TAU_SEND = "Send_TAY_Message";
    String TAU_CHANGE = "Change_Select";
    String TAU_TAB_HOME = "TAY Tab Home";
    String TAU_TAB_MANAGE_INVITATION = "TAY Tab my invitation";
    String TAU_HANDLE_CONNECTION = "TAY handle connection";
    String TAU_RECIPIENT_CONFIRM = "Confirm_TAY_Recipient_Change";
    String TAU_RECIPIENT_CANCEL = "Cancel_TAY_Recipient_Change";
    String TAU_REMOVE = "Remove_TAY_From";
    String TAU_LOG_API = "TAU Log";
    String MOCK_MODE_GUARDIANS = "Mock Mode Guardians";
    String UPLOAD_NEW_PHOTO_GALLERY = "Upload_New_Photo Gallery";
    String UPLOAD_NEW_PHOTO_CAMERA = "Upload_New_Photo Camera";
    String TAU_CONNECTION_LIST = "tau connection list";
    String TAU_CONFIG = "tau Config";
    String OPEN_MOCK_MODE = "Open Mock Mode";
    /**
     * These four patterns use %1$s, which accepts any argument and prints its toString(). For
     * example, String.format(CONFIGURE_BUTTON, "SOS") yields "Configure SOS button". If a pattern
     * is used without formatting, the literal "%1$s" is recorded.
     */
    String CONFIGURE_LIST = "Configure_List_%1$s";
    String UPDATE_CONFIGURE_LIST = "Update Configure List - %1$s";
    String NOTIFICATION_SETTING = "Notifications_Setting_%1$s";
    String CONFIGURE_BUTTON = "Configure %1$s button";

    /**
     * Count and index patterns need an integral argument: String.format(SLIDING_CARDS_COUNT, 4)
     * gives "No of cards is 4". The name pattern takes text: String.format(HOME_CARDS_NAME,
     * "Steps") gives "Card name Steps".
     */
    String SLIDING_CARDS_COUNT = "No of cards is %1$d";
    String HOME_CARDS_NAME = "Card name %1$s";
    String HOME_CARD_NUMBER = "Card no %1$d";
    String MOCK_MODE_GUARDIANS_SELECTED = "No of guardians in mock mode %1$d";
    String MOCK_MODE_TRIGERRED = "Mock mode screen";
    String MOCK_MODE_TIMEOUT = "Mock mode time out";
    String DEAD_OBJ_EXCEPTION = "android_dead_obj_exception";
    String WATCH_BT_CONNECTED = "watch_bt_connected";
    String WATCH_BT_DISCONNECTED = "watch_bt_disconnected";
    String WATCH_BT_DISCOVERING_SERVICES = "watch_discovering_services";
    String CLOVER_NETWORK_API_CALL_ERROR = "api_error";
    String PHONE_BT_SWITCHED_ON = "phone_bt_switched_on";
    String PHONE_BT_SWITCHED_OFF = "phone_bt_switched_off";
    String PHONE_NETWORK_CONNECTIVITY_ON = "phone_nw_connectivity_on";
    String PHONE_NETWORK_CONNECTIVITY_OFF = "phone_nw_connectivity_off";
    String REMOVE_GUARDIAN ="remove_guadian";
    String SELECT_GUARDIANS="select_guardians";
    String SEND_CLOVERS_INVITE = "send_safety_clover_invite";
    String SELECT_CLOVERS = "select_clovers";
    String REMOVE_CLOVER ="remove_clover";
    String REMOVE_CLOVER_TOO ="remove_clover_too";
    String ACCEPT_INIVITE = "accept_invitation";
    String API_INVITATION_ACCEPT_REJECT = "api_accept_reject";
    String RE_INVITE_CLOVER = "re_invite_clover";
    String CLOVERS_REJECT = "clovers_reject";
    String CLOVERS_ACCEPT = "clovers_accept";
    String SEND_GUARDIAN_INVITE = "send_guardian_invite";
    String ACCEPT_OR_REJECT_INIVITATION = "accept_or_reject_invitation";
    String RE_INVITE_GUARDIAN = "re_invite_guardian";
    String GET_MY_INVITEES = "getMyInvitees";
    /**
     * Both mock-mode timing patterns use %1$d, so a long millisecond value fits directly:
     * String.format(MOCK_CANCELLED_TIME, 1500L) gives "Mock cancelled after 1500 ms". Passing a
     * double would throw IllegalFormatConversionException.
     */
    String MOCK_MOCK_START_TIME = "Mock mode start time is %1$d";
    String MOCK_CANCELLED_TIME = "Mock cancelled after %1$d ms";
    String ENABLE_MOCK_MODE_API_CALL = "Enable mock mode api";
    String END_MOCK_MODE_API_CALL = "End mock mode api";
    String END_MOCK_MODE = "Mock mode end";
    String SAFETY_SECURITY_RIGHT_ANSWER = "Safety security right answer";
    String SAFETY_SECURITY_WRONG_ANSWER = "Safety security wrong answer";
    String SAFETY_PANIC_CANCEL_SCREEN = "Safety panic cancel screen";
    String DISMISS_ADD_FIRST_GUARDIAN = "dismiss_add_first_guardian";
    String SAFETY_NETWORK_LATER = "safety_network_later";
    String FETCH_MY_RESPONSIBLE_DATA = "fetch_my_responsiblities";
    String FETCH_SECOND_LEVEL_CLOVER = "second_clover";
    String GET_MY_RESPONSIBLITIES = "getMyResponsiblities";
    String GET_NOMINEES = "getNominees";
    String SMS_NOTIFICATION_BUZZ = "sms_notification_buzz";
    String CALL_NOTIFICATION_BUZZ = "call_notification_buzz";
    String BACKGROUND_BT_CONNECT_SUCCESS = "background_bt_connect_success";
    String BACKGROUND_BT_CONNECT_FAILURE_NO_DEVICES_FOUND = "background_bt_connect_failure_no_devices_found";
    String BACKGROUND_BT_CONNECT_FAILURE_BT_NOT_ENABLED = "background_bt_connect_failure_bt_not_enabled";
    String BACKGROUND_BT_CONNECT_FAILURE_COULD_NOT_CONNECT = "background_bt_connect_failure_could_not_connect";
    String BACKGROUND_BT_TAP_DETECTED = "background_bt_tap_detected";
    String SERVICE_RESTART = "android_service_restart";




    /**
     * The value ends with a trailing space, which is part of the recorded text.
     */
    String WATCH_BATTERY_STATUS = "battery_status ";

    String PEDOMETER_ALL_DATA_RECEIVED = "pedometer_all_data_received";
    String PEDOMETER_DATA_RECEIVED = "pedometer_data_received";

}

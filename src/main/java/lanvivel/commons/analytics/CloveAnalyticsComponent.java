/*
 * Holds the literal screen and component names sent to analytics; as interface fields they are
 * public, static and final, so implementing classes can use them without qualification.
 */
package lanvivel.commons.analytics;

/**
 * A class containing different UI screen names and corresponding components.
 */

public interface CloveAnalyticsComponent
{
    /**
     * Values are sent exactly as written, with spaces and case kept, so changing one changes the
     * name that later events are logged under.
     */
    String PHONE_VALIDATION_SCREEN_NAME = "C2_EnterPhone";
    String PHONE_VERIFICATION_SCREEN_NAME = "C3_verifyPhone";
    String SPALSH_SCREEN_NAME = "main_splash";
    String BLUETOOTH_PAIRING_SCREEN = "C4_Pairing";
    String BLUETOOTH_WATCH_NOT_FOUND = "C5_Watch Not Found";
    String BLUETOOTH_CONNECTED = "C7_Watch Connected";
    String CLOVER_NETWORK_BELONGS_NOTIFICATION = "C8_Clover Network Notification";

    String DASHBOARD_HOME = "C12_home";
    String BLUETOOTH_TAP_WATCH_SCREEN = "C6_Pairing Tap on watch";

    String SETUP_GUARDIAN_SCREEN = "C14_GuardiansTutorial_FTU";
    String INVITE_GUARDIAN = "C15_Invite Guardian_FTU";


    String INVITE_CLOVERS = "C17_Invite_SafetyClovers_FTU";
    String CLOVERS_NETWORK = "C19_SelectCloverNetwork_FTU";
    /**
     * CLOVERS_NETWORK and CLOVER_NETWORK_FTU share one value, so events logged with either cannot
     * be told apart.
     */
    String CLOVER_NETWORK_FTU = "C19_SelectCloverNetwork_FTU";
    String SETUP_NETWORK_SCREEN = "C18_CloverNetworkTutorial_FTU";
    String SETUP_CLOVER_SCREEN = "C16_SafetyCloverTutorial_FTU";

    String SAFETY_HOME = "C21_Safety_Home";

    /**
     * Has the same value as SAFETY_HOME, so events logged with either name appear under one screen
     * name.
     */
    String DASHBOARD_MAP_FRAGMENT = "C21_Safety_Home";
    String ME_GUARDIAN_SCREEN = "C22_Safety_Network_List";
    String CONFIGURE_PRIVACY_HOME = "C24_Configure Privacy_Home";
    String CONFIGURE_PRIVACY_WORK = "C25_Configure Privacy_Work";
    String CONFIGURE_PRIVACY_CUSTOM = "C26_Configure Privacy_Custom";
    String FITNESS_HOME = "C28_FitnessHome";
    String FITNESS_GOAL = "C29_FitnessGoal";
    String FITNESS_MANAGE_CLOVERS = "C30_a_FitnessClovers";
    String FITNESS_INVITES_CLOVERS = "C30_b_FitnessClovers";
    String FITNESS_TIMELINE_HISTORY = "C31_FitnessHistory";
    String FITNESS_USER_PROFILE = "C32_FitnessProfile";
    String FITNESS_NOTIFICATION = "C33_FitnessNotifications";
    String ADD_CLOVERS = "C23_Add_Clovers";
    String PHONE_LOCATOR = "C27_PhoneIsHere";
    String FITNESS_CLOVERS = "C30_FitnessClovers";
    String FITNESS_DASHBOARD = "Fitness DashBoard";
    String SAFETY_PANIC_SCREEN = "C88_Safety_Panic_Screen";
    String FITNESS_BUDDIES_SCREEN = "fitness buddies screen";

    String MOCK_SCREEN = "C99_Mock_Screen";
    String MOCK_MODE_SELECTION = "C44_Mock_Mode";
/**
 * The walkthrough values are in upper case, unlike most screen names here, and match only when
 * written exactly this way.
 */
String HELP_WALKTHROUGH_TAU = "C8C_THINKING_ABOUT_YOU_WALKTHROUGH";
String HELP_WALKTHROUGH_GUARDIAN = "C8A_GUARDIAN_WALKTHROUGH";
String HELP_WALKTHROUGH_CLOVER = "C8B_CLOVER_WALKTHROUGH";
    String TAU_HOME = "C36_TAY_Home";
    String TAU_BLANK_STATE = "C35_TAY_BlankState";
    String TAU_NO_SELECT = "C37_TAY_Home_NoSelect";
    String TAU_SELECT_RECIPIENT = "C40_Select_TAY_Recipient";
String TAU_NETWORK_LIST = "C39_TAY_Network";


    /**
     * The remaining values are lower-case, underscore-joined names without the C-number prefix
     * that most screen names above carry.
     */
    String BACKGROUND_BT_INIT_SERVICE = "background_bt_init_service";
    String BACKGROUND_WATCH_EVENTS_HANDLER = "background_watch_events_handler";
    String BACKGROUND_MANAGE_FITNESS_DATA = "background_manage_fitness_data";
    String BACKGROUND_MANAGE_FITNESS_CLOVERS = "background_manage_fitness_clovers";

    String FETCH_MY_NOMINEES = "fetch_my_nominees";
    String FETCH_MY_INVITESS = "fetch_my_invitess";
    String FETCH_MY_RESPONSIBLITIES = "fetch_my_responsiblities";


}

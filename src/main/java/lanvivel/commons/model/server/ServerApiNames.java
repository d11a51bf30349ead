/*
 * Endpoint path fragments for the server API, held as constants. As interface fields they are
 * implicitly public, static and final. Paths ending in "/" expect an id to be appended, for
 * example API_GET_USER_INFO + "42" gives "users/42". Several names share the same path, so one
 * endpoint can be reached through different constants.
 */
package lanvivel.commons.model.server;

public interface ServerApiNames {

    String API_GET_USER_INFO = "users/";
    String API_USER = "user";
    String API_UPDATE_PROFILE_PIC = "user/dp";
    String API_RELATIONSHIP_BETWEEN_USERS = "relationship";

    String API_FCM_ID_UPDATE = "usersgcmupdate/";
    String API_UPDATE_LOCATION = "updatelocation";
    String API_PANIC_TICKET_FORWARD = "forwardpanicticket";
    /**
     * This has the same value as API_GET_ALL_DEPENDENT_USER.
     */
    String API_GET_DEPENDENT_USER = "getAllDependentCloveUser";
    String API_UPDATE_PHONE_NUMBER = "updateUserPhoneNo";
    /**
     * This has the same path as API_GET_NOMINEES. Whatever separates setting from fetching
     * nominees is not in this string.
     */
    String API_SET_NOMINEES = "usernominees";
    String API_GET_NOMINEES = "usernominees";
    String API_GET_INVITEES = "userinvitee";
    String API_GUARDIAN_ACTION_DURING_PANIC = "guardianActionDuringPanic";
    String API_RESCUE_URL = "";
    String API_GET_PANIC_DETAILS = "getpanicdetails";
    String API_GET_USER_PHOTO = "user/";
    String API_NOMINATION_ACCEPT_REJECT = "userNominationStatus";
    String API_GET_NEARBY_USERS = "getNetworkPeople";
    String API_INVITATION_ACCEPT_REJECT = "userInvitationStatus";
    String API_PHONE_CALL = "phoneCall";
    String API_SET_USER_INVITE = "invitePeople";
    String API_GET_ALL_WHO_INVITED_ME = "getWhoAllInvitedMe";
    String API_GET_ALL_DEPENDENT_USER = "getAllDependentCloveUser";
    String API_GET_ALL_DEPENDENT_USER_INVITEES = "getAllDependentCloveUserInvitees";
    String API_GET_ALL_LOCATION = "getalllocation";
    String API_GET_ALL_ORGANIZATION_IMAGES = "organizationImage/";
    String API_ACCEPT_REJECT_TO_HELP = "cloveUserAcceptsToHelp";
    /**
     * The path contains a slash, "panic/current", rather than a single segment.
     */
    String PAIC_DETAILS_BY_USER_CODE = "panic/current";

    String API_SHARE_URL = "getShareUrl";

    String API_GET_ALL_ANGEL_NETWORKS = "getallorganization";
    String API_ACCEPT_REJECT_ANGEL_NETWORK = "acceptRejectOrganization";
    String API_REMOVE_CLOVER = "removeInvitee/";
    String API_REMOVE_GUARDIAN = "removeNominee/";
    String API_REMOVE_USER = "removeUser";
    String API_APP_UPGRADE = "software/update";
    /**
     * This path already has a query string, so any further parameter must be added with "&", not
     * "?".
     */
    String API_GET_HOME_SCREEN_DATA = "homeScreen?contentType=html";
    String API_GET_GUARDIAN_ACTIONS = "getActionsByGuardians";
    /**
     * This has the same value as API_TAU_NOTIFY_THINKING_ABOUT_YOU. The connection, config and log
     * paths below are sub-paths of it.
     */
    String API_TAU = "thinkingAboutYou";
    String API_PANIC_NEAR_BY_DEVICE = "panic/nearByDevice";
    String API_IOT_DEVICE_UPDATE = "iot/user/device";
    String API_GET_SECOND_LEVEL_NETWORK = "getMySecondLevelNetwork/";
    String API_GET_SUPPORT_SCREENS="app/support";
    String API_CREATE_PANIC = "createPanic/";
    String API_GET_LIST_OF_REGISTERED_USERS = "user/lookup";
    //Fitness
    String API_BUDDIES = "fitness/buddy";
    String API_BUDDIES_GOAL = "fitness/buddy/goal";
    String API_BUDDIES_REQUEST = "fitness/buddy/request";
    String API_FITNESS_CONFIG = "fitness/config";
    String API_FITNESS_LOG = "fitness/log";
    String API_FITNESS_GOAL = "fitness/goal";
    String API_FITNESS_SUMMARY = "fitness/summary";
    /**
     * This has the same path as API_FITNESS_CONFIG.
     */
    String API_FITNESS_DEFAULT_DATA = "fitness/config";
    String APP_REFERRAL_LINK = "app/referral";
    String API_DELETE_PANIC = "deletepanicscenario";
    /**
     * Ends in "/", like SURVEY and ORGANIZATION_DETAILS, so an id is appended to it.
     */
    String REMOVE_SECOND_LEVEL = "safety/invitee/secondLevel/";
    String SURVEY = "survey/answer/";
    //Organization details
    String ORGANIZATION_DETAILS ="safety/group/";
    //Api to end or send test mode request.
    String ENABLE_TEST_MODE="enableTestMode";
    String END_TEST_MODE="endTestMode";
    String EXISTING_USER_API ="userbymobile/";
    String API_TAU_CONNECTION ="thinkingAboutYou/connection";
    String API_TAU_CONFIG="thinkingAboutYou/config";
    String API_TAU_LOG="thinkingAboutYou/log";
    //Store fitness data to server
    String API_SET_CLOVE_FITNESS_HISTORY = "setOrUpdateHistoryData";
    //Phone call
    String API_CHECK_DND ="telephone/dnd/";
    //Thinking about you smile back notification
    String API_TAU_SMILE_BACK ="smileBack";
    String API_TAU_NOTIFY_THINKING_ABOUT_YOU ="thinkingAboutYou";

}

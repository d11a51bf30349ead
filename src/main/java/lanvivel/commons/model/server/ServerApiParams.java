/*
 * Constant strings for request parameters, response fields and x-prefixed names. Responses are
 * checked by reading RESPONSE_STATUS_KEY and comparing it with "OK" or "ERROR". Several constants
 * share one value: USER_ID_KEY and GUARDIAN_ID are both "userID", LATITUDE_KEY and LATITUDE are
 * both "latitude", and FITNESS_CHEER_MESSAGE and RESPONSE_MESSAGE_KEY are both "message".
 */
package lanvivel.commons.model.server;

public interface ServerApiParams {
    String RESPONSE_DATA_KEY = "data";
    String RESPONSE_STATUS_KEY = "status";
    String RESPONSE_MESSAGE_KEY = "message";

    /**
     * The key used to identify user ID in web API
     */
    String USER_ID_KEY = "userID";
    /**
     * Differs from USER_ID_KEY only in letter case. Keys are case-sensitive strings, so "userID"
     * and "userId" are different keys.
     */
    String USER_ID_KEY_LOWERCASE = "userId";
    String USER_HEIGHT = "height";
    String USER_WEIGHT = "weight";
    String SHARE_LOCATION = "shareLocation";

    /**
     * The comparison is case-sensitive, so "ok" would not match this value.
     */
    String RESPONSE_STATUS_VALUE_OK = "OK";
    String RESPONSE_STATUS_VALUE_ERROR = "ERROR";

    String CALLING_PERSON_ID_KEY = "callingUserId";
    String RECEIVING_PERSON_ID_KEY = "receivingUserId";
    String ACCEPT_STATUS_KEY = "acceptStatus";

    String FITNESS_CHEER_MESSAGE = "message";
    String FITNESS_CHEER_TYPE = "type";
    String MAKE_CURRENT_CONFIG = "makeCurrentConfig";

    String GET_ALL_DEPENDENT_USER_INPUT_PHONENUMBER_KEY = "phoneNo";
    String CLOVE_USER_ID_KEY = "cloveUserId";
    String LONGITUDE_KEY = "longitude";
    String LATITUDE_KEY = "latitude";
    String PANIC_CODE_KEY = "panicCode";
    String NOMINEE_ID_KEY = "nomineeId";
    String GUARDIAN_USER_ID_KEY = "guardianUserID";
    String INVITEE_ID_KEY = "inviteeUserId";
    String ACTION_DURING_PANIC = "action";
    String RESCUE_STATUS_KEY = "rescueStatus";
    String RESPONSE_PANIC_ACCESS_KEY = "access_key";
    String RESPONSE_PANIC_ACCESS_URL = "accessUrl";
    String FWD_TICKET_FROM_USERID_KEY = "formUserID";
    String FWD_TICKET_TO_USERID_KEY = "toUserID";
    String FCM_REGISTRATION_KEY = "gcmRegKey";

    String RELATIONSHIP_TO_KEY="destination";
    String RELATIONSHIP_FROM_KEY="source";

    String INVITER_USER_ID_KEY = "inviterUserId";
    String TEXT="text";
    String USERCODE_KEY="userCode";
    String RECIPENT_MOBILE_NUMBER="recipientMobileNumber";

    String CLOVE_NET_USER_ID = "cloveNetUserId";


    /**
     * These names follow the x-prefixed style of custom HTTP headers. If they are used as HTTP
     * headers, the names match case-insensitively, unlike JSON keys.
     */
    String CLOVE_SESSION_ID = "x-clove-session-id";
    String X_CLOVE_USER_ID ="x-clove-user-id";
    String X_CLOVE_MOBILENUMBER ="x-clove-mobileNumber";

    String X_CLOVENET_ID = "x-clovenet-id";
    String X_CLOVENET_MOBILENUMBER = "x-clovenet-mobileNumber";

    String NEEDY_ID = "needyID";
    /**
     * This has the same value as USER_ID_KEY.
     */
    String GUARDIAN_ID = "userID";
    String RECIPIENTNAME = "recipientName";
    /**
     * LATITUDE and LONGITUDE have the same values as LATITUDE_KEY and LONGITUDE_KEY.
     */
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    String LOCATION = "location";
}

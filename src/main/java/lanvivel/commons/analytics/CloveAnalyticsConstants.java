/*
 * Lists the strings passed to Firebase as event names, parameter keys and user property keys,
 * shared by the analytics classes.
 */
package lanvivel.commons.analytics;

/**
 * Constants that are passed to firebase as logging params.
 */

public interface CloveAnalyticsConstants {

    String EVENT_START_ACTIVITY = "event-start_activity";
    String EVENT_STOP_ACTIVITY = "event-stop_activity";
    String EVENT_START_FRAGMENT = "event-start_fragment";
    String EVENT_STOP_FRAGMENT = "event-stop_fragment";
    String EVENT_ADD_NOMINEE_KEY = "add_nominee";
    String COMPONENT_TYPE_KEY = "kh_component_type";
    String COMPONENT_NAME_KEY = "kh_component_name";
    String SCREEN_NAME_KEY = "kh_screen_name";
    /**
     * CloveAnalyticsClient.initialize sets USER_PHONE_NUMBER_KEY and USER_SESSION_ID as user
     * properties rather than event parameters.
     */
    String USER_PHONE_NUMBER_KEY = "kh_user_phone_number";
    String USERNAME_KEY = "kh_user_name";
    String LABEL_KEY = "label";
    String TIME_KEY = "timestamp";
    String REFERRER_KEY = "kh_referrer";
    String DESCRIPTION_KEY = "kh_description_key";
    String USER_SESSION_ID = "kh_user_session_id";
    String SAFETY_CONTACT_NUMBER = "kh_safety_contact_number";
    String UI_ELEMENT_NAME = "kh_ui_element_name";
    String PANIC_USER_NUMBER = "kh_panic_user_phone_number";
    String USER_ID = "kh_user_id";
    String PARENT_SCREEN_NAME = "kh_parent_screen_name";


    /**
     * CloveAnalyticsApiEvenModel writes these API keys; ERROR_MESSAGE appears only in its error
     * bundle.
     */
    String API_BASE_URL = "kh_api_base";
    String API_VERSION = "kh_api_version";
    String API_PATH = "kh_api_path";
    String RESPONSE_TIME = "kh_response_time";
    String HTTP_CODE = "kh_http_code";
    String HTTP_METHOD = "kh_http_method";
    String ERROR_MESSAGE = "kh_message";
}

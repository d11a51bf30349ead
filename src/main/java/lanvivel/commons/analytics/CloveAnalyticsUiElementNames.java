/*
 * Lists the UI element names reported to analytics as interface constants, and each value is the
 * exact text recorded.
 */
package lanvivel.commons.analytics;

public interface CloveAnalyticsUiElementNames {
    //ui element names used in analytics
    String DRIVE_ME_BUTTON = "drive_me_to_button";
    String CALL_POLICE_BUTTON = "call_police_button";
    String NEARBY_USERS_BUTTON = "near_by_users_button";
    String SHARE_LOCATION_BUTTON = "share_location_button";
    String SHOW_ME_BUTTON = "show_me_button";
    String CALL_BUTTON = "call_button";
    String TELL_ME_WHAT_BUTTON = "tell_me_what_button";
    String ALERT_ALL_SAFETY_CONTACTS_BUTTON = "alert_safety_contacts_button";
    String ADD_SAFETY_CONTACTS_BUTTON = "add_safety_contacts_button";
    String CANCEL_SOS_BUTTON = "cancel_sos_button";
    String MAP_FLOATING_BUTTON = "map_floating_button";
    String LIST_FLOATING_BUTTON = "list_floating_button";
    String CANCEL_BUTTON = "cancel_button";
    /**
     * Several values drop words from their constant names: BACK_SOS_BUTTON records "back_button"
     * and ACCEPT_SAFETY_BUTTON records "accept_button", so the records show only the shorter text.
     */
    String BACK_SOS_BUTTON = "back_button";
    String LATER_BUTTON = "later_button";
    String ADD_BUTTON = "add_button";
    String DELETE_BUTTON = "delete_button";
    String ACCEPT_SAFETY_BUTTON = "accept_button";
    String REINVITE_BUTTON = "reinvite_button";
}

/*
 * Groups the screen-name strings reported to analytics as implicitly static final interface
 * constants, split into panic-alert and safety-network sets. Each value is the exact text
 * recorded, so changing a value starts a separate name in reports.
 */
package lanvivel.commons.analytics;

public interface CloveAnalyticsScreenNames {

    enum ScreenName {
    }

    /*Panic alert screens */
    String PANIC_DASHBOARD_SCREEN = "panic_dashboard_screen";
    String PANIC_WARN_SCREEN = "panic_warn_screen";
    String PANIC_START_SCREEN = "panic_start_screen";

    /*Clover Network screens */
    String SAFETY_NET_DASHBOARD = "safety_net_dashboard";
    String SAFETY_NET_ADD_FIRST_GUARDIAN = "safety_net_add_first_guardian_dialog";
    String SAFETY_AROUUND_ME_SCREEN = "safety_net_around_me";
    String SAFETY_CORPORATE_NETWORK_SCREEN = "safety_net_corporate_network";
    /*My guardians screens */
    String SAFETY_MY_GUARDIANS_SCREEN = "safety_net_my_guardians";
    String SAFETY_GUARDIAN_TO_SCREEN = "safety_net_guardian_to";

}

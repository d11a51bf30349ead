package lanvivel.commons.panichandlernew;

import android.content.Context;

/**
 * What the panic handling screens offer to their fragments and adapters: the helper's actions
 * during someone else's panic. The explanation screen only shows the actions, so it takes the
 * defaults, which do nothing.
 */
public interface PanicHandlerActivityInterface {

    Context getContext();

    default void showUserInfoDialog(UserLocation userLocation) {
    }

    default void callPolice() {
    }

    default void showCallSecurityDialog() {
    }

    default void driveToNeedy() {
    }

    default void showMarkSafeDialog() {
    }

    default void showFalseAlertDialog() {
    }

    default void showAlertSafetyContactsDialog() {
    }

    /** Share the needy's location by link. */
    default void openPanicShare() {
    }

    default void onUserLocationChanged(UserLocation userLocation) {
    }

    default void onHandlerReady() {
    }

    default void onHandlerFailed() {
    }

    default void onHandlerStopped() {
    }

    default void onHandlerPaused() {
    }

    default void onHandlerResumed() {
    }

    default void onHandlerDestroyed() {
    }
}

package lanvivel.commons.panichandlernew;

import android.content.Context;

/**
 * What the panic handling screens offer to their fragments and adapters: the helper's actions
 * during someone else's panic.
 */
public interface PanicHandlerActivityInterface {

    Context getContext();

    void showUserInfoDialog(UserLocation userLocation);

    void callPolice();

    void showCallSecurityDialog();

    void driveToNeedy();

    void showMarkSafeDialog();

    void showFalseAlertDialog();

    void showAlertSafetyContactsDialog();
}

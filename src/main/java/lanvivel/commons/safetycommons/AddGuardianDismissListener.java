/*
 * Click handler that dismisses addGuardianDialog, logs the sizes of the stored responsibilities,
 * clovers and invitees lists, and then finishes the host activity if the fragment's userClovers
 * list is empty. Both fields must be set before a click.
 */
package lanvivel.commons.safetycommons;

import android.app.Dialog;
import android.view.View;

import unnamed.AppPreferences;
import unnamed.Logger;

class AddGuardianDismissListener implements View.OnClickListener {
    Dialog addGuardianDialog;
    ResponsibilitiesFragment fragment;
    @Override
    public void onClick(View v) {
        addGuardianDialog.dismiss();
        Logger.d("lz","res "+AppPreferences.getResponsibilities(fragment.getActivity()).size()+"myclovers "+ AppPreferences.getFitnessClovers(fragment.getActivity()).size()+"invitees "+AppPreferences.getInvitees(fragment.getActivity()).size());
        if (fragment.userClovers.size() == 0) {
            fragment.getActivity().finish();
        }
    }
}

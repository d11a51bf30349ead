/*
 * Builds a list dialog of the needy names of the given panic messages, in list order, so a clicked
 * row index is also the message index. The messages travel as a serializable argument and are read
 * back when the dialog is built, while the click listener is held only in a field.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import lanvivel.commons.smsmodule.PanicMessage;
import lanvivel.commons.panicflow.DoNotPanicActivity;

/**
 * Lists the panic alerts still waiting for this user. Choosing one opens its alarm screen, or
 * calls the given listener with the chosen index instead.
 */
public class PanicDialogFragment extends DialogFragment {

    private ArrayList<PanicMessage> messages;
    private DialogInterface.OnClickListener listener;

    public static PanicDialogFragment newInstance(ArrayList<PanicMessage> messages,
                                                  DialogInterface.OnClickListener listener) {
        PanicDialogFragment fragment = new PanicDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("panic-messages", messages);
        fragment.setArguments(args);
        // Kept outside the arguments, so a fragment the system recreates, for example after
        // rotation, has no listener and its rows open the alarm screen instead.
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read here rather than in newInstance, so the list also comes back from the arguments
        // after recreation. A missing argument would fail at size().
        messages = (ArrayList<PanicMessage>) getArguments().getSerializable("panic-messages");
        String[] names = new String[messages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = messages.get(i).getNeedyName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.panic_alert_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which);
                            return;
                        }
                        Intent intent = new Intent(getActivity(), DoNotPanicActivity.class);
                        // The index which matches names[which]; for example, the second row passes
                        // messages.get(1).
                        intent.putExtra("panic-message-key", messages.get(which));
                        startActivity(intent);
                    }
                })
                .create();
    }
}

/*
 * Shows a non-cancelable dialog whose message names the device manufacturer and leads the user to
 * the auto-start settings. Its custom button works in two steps: the first tap relabels it and
 * opens the settings through Navigator, and the second tap reports confirmation to the host
 * activity through PermissionDialogListener and dismisses. The positive OK button confirms at
 * once. The listener is taken from the host activity in onAttach, so the activity must implement
 * the interface or listener stays null.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PermissionDialogFragment extends DialogFragment {


    private String firstArg,secondArg;

    PermissionDialogListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(AppResources.layout.fragment_xiomi_dialog, null, false);
        AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();

        final Button takeMeThereButton  = (Button) view.findViewById(AppResources.id.clove_take_me_there);
        TextView messageView  = (TextView) view.findViewById(AppResources.id.clove_dialog_message_tv);
        // The message resource is a format string whose placeholder receives Build.MANUFACTURER.
        String message = String.format(getString(AppResources.string.need_perssions_message), Build.MANUFACTURER);
        messageView.setText(message);

        takeMeThereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's label holds the step state: while it still reads take_me_there,
                // compared ignoring case, the settings have not yet been opened.
                if(takeMeThereButton.getText().toString().equalsIgnoreCase(getString(AppResources.string.take_me_there))){
                    takeMeThereButton.setText(getString(AppResources.string.i_have_done));
                    Navigator.openAutoStartSettings(getActivity());

                }else{
                    listener.onConfirmed();
                    dismiss();
                }
            }
        });

        // Turning off cancel by back key and by outside touch means the user cannot close the
        // dialog without going through a confirm path.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // Confirms the same way as the second tap on the custom button: notify the listener, then
        // dismiss.
        mDialog.setButton(Dialog.BUTTON_POSITIVE, getString(AppResources.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        listener.onConfirmed();
                        dismiss();
                    }
                });

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        return mDialog;
    }
    @Override
    public void onResume()
    {
        super.onResume();

        //Consume every key event, including back, so the dialog stays open.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Checks the hosting activity rather than the passed context; if it does not implement the
        // interface, listener is left null.
        if (getActivity() instanceof PermissionDialogListener) {
            listener = (PermissionDialogListener) getActivity();
        }
    }

    /**
     * Implemented by the host activity to learn that the user has finished the settings step.
     */
    public interface PermissionDialogListener {

        void onConfirmed();
    }

}

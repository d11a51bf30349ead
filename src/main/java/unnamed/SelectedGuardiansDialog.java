/*
 * Shows the mock-mode guardians passed in its arguments through GuardianListAdapter, in a centered
 * window sized from dimension resources. The list is read in onCreate and bound in onViewCreated,
 * and dismissing the dialog also sends a Back press to the host activity.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import lanvivel.commons.model.server.MyNomineeModel;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

/**
 * Dialog listing the guardians selected for mock mode.
 */
public class SelectedGuardiansDialog extends DialogFragment {

    /**
     * Static, so all instances share it, and each onCreate overwrites it with that instance's
     * argument list.
     */
    private static ArrayList<MyNomineeModel> guardians;
    private TextView titleView, pressButtonText;
    private RecyclerView contactsList;

    public SelectedGuardiansDialog() {
        // Required empty public constructor
    }

    public static SelectedGuardiansDialog newInstance() {
        SelectedGuardiansDialog fragment = new SelectedGuardiansDialog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle must come before the dialog is created, so it runs before super.onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NotificationDialog);
        Bundle b = getArguments();
        // Callers must set arguments, because newInstance sets none and a missing bundle throws
        // here; GuardianInviteFragment supplies the list under this key.
        guardians = (ArrayList)b.getSerializable("selected_guardians");
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is the screen width less dialog_margin: on a 1080 px wide screen with a 96 px
        // margin, 984 px.
        params.width = getResources().getDisplayMetrics().widthPixels - (int) getResources().getDimension(R.dimen.dialog_margin);
        params.height = (int) getResources().getDimension(R.dimen.dialog_height);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // Inflated with a null root, so the layout root's own layout parameters are not used.
        View v = inflater.inflate(R.layout.drillmode_selectedcontacts_dialog, null, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView)view.findViewById(R.id.guardians_selected_title);
        contactsList = (RecyclerView)view.findViewById(R.id.recycler_contacts);
        pressButtonText = (TextView)view.findViewById(R.id.press_button_text);
        contactsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        contactsList.setHasFixedSize(true);
        // The adapter gets the shared static list.
        GuardianListAdapter adapter = new GuardianListAdapter(getActivity(), guardians);
        contactsList.setAdapter(adapter);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // The activity is null once the dialog is detached, and the Back press is skipped then.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
        super.onDismiss(dialog);
    }

}

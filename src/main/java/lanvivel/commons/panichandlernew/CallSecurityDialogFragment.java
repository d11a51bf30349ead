/*
 * Dialog that lists security contacts the user can call. newInstance packs the list and a string
 * into the fragment arguments, and onCreate reads them back. onCreateDialog then builds a
 * title-less dialog whose RecyclerView shows the list through CallSecurityListAdapter. The hosting
 * activity must implement CallSecurityListAdapter.CallSecurityInterFace, because it is cast to
 * that type when the adapter is created.
 */
package lanvivel.commons.panichandlernew;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import lanvivel.commons.model.server.CallSecurityResponse;

import java.util.ArrayList;

import unnamed.AppResources;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link CallSecurityDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CallSecurityDialogFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ArrayList<CallSecurityResponse.DataBean> securityData;
    private String mParam1;
    private String mParam2;
    RecyclerView mCallSecurityRecyclerView;

    public CallSecurityDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CallSecurityDialogFragment.
     */
    public static CallSecurityDialogFragment newInstance(ArrayList<CallSecurityResponse.DataBean> param1, String param2) {
        CallSecurityDialogFragment fragment = new CallSecurityDialogFragment();
        Bundle args = new Bundle();
        // Storing the list in the arguments bundle lets it come back when the framework recreates
        // the fragment. This is why the elements are put as Serializable.
        args.putSerializable(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment is made without newInstance; securityData
        // then stays null.
        if (getArguments() != null) {
            securityData = (ArrayList<CallSecurityResponse.DataBean>) getArguments().getSerializable(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View convertView = null;
        // Any exception thrown while inflating or wiring the list is printed, and dialog
        // construction carries on below.
        try {
            convertView = LayoutInflater.from(getActivity()).inflate(AppResources.layout.fragment_call_security_dialog, null, false);
            mCallSecurityRecyclerView = (RecyclerView) convertView.findViewById(AppResources.id.call_security_recyclerview);
            CallSecurityListAdapter securityListAdapter = new CallSecurityListAdapter(getActivity(),securityData,(CallSecurityListAdapter.CallSecurityInterFace)getActivity());
            mCallSecurityRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mCallSecurityRecyclerView.setAdapter(securityListAdapter);

            convertView.findViewById(AppResources.id.security_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(convertView);
        // Taps outside the dialog do not close it; the cancel button does, through dismissDialog.
        dialog.setCanceledOnTouchOutside(false);
        // setLayout is called after setContentView so the window spans the full width and its
        // height fits the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public void dismissDialog(){
        // DialogFragment.dismiss removes the fragment as well as closing its dialog.
        dismiss();
    }
}

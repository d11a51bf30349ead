package com.lanvivel.android.clove.ui.guardianinvite;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MySecondLevelInviteesModel;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

import unnamed.InviteRecord;
import lanvivel.commons.safetycommons.ShowContactsAdapter;

/**
 * One MyNomineeModel list holds nominees, invitees and second-level invitees. Each row's look and
 * click action depend on the runtime subclass of its entry.
 */
public class ShowSelectedGuardianAdapterNew extends RecyclerView.Adapter{

    private Context mContext;


    CloveReInviteInterface mContactClickInterface;
    /**
     * Only mContacts is read here. Both the item count and every bind index into it.
     */
    ArrayList<MyNomineeModel> mFilteredContacts, mContacts;

    private static final String TAG = ShowContactsAdapter.class.getSimpleName();

    private ArrayList<InviteRecord> mSelectedContacts;

    public ShowSelectedGuardianAdapterNew(Context context, ArrayList<MyNomineeModel> contacts, CloveReInviteInterface contactClickInterface) {
        mContext = context;
        mContacts = contacts;
        mContactClickInterface = contactClickInterface;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder always returns this class's ViewHolder.
        bindContactViewHolder((ViewHolder) holder, position);


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    /**
     * The contact_item root must be a RelativeLayout, because the ViewHolder constructor takes
     * one.
     */
    public ViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        // Note: this method is NOT called by RecyclerView for all views. Only when new View is created.
        // And if a new View is created, then a new ViewHolder is also created.
        // There is a ViewHolderPool maintained. So, onCreateViewHolder is only called when old ones are exhausted.

        // you can log the total number of times this is called from app-start to stop. It is much less
        // than total number of contacts shown.


        // The call the below line, will create a new View.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
        // Finally, use that view to create the view-holder, and return that.
        return new ViewHolder((RelativeLayout) view);
    }


    public void bindContactViewHolder(ViewHolder holder, final int position) {
        /**
         * Please note, that we are NOT creating any new Views here. We reuse the old views,
         * by changing the data on them, based on the corresponding contact.
         */

        holder.contactNameTv.setText(mContacts.get(position).getNomineeName());
        holder.contactPhoneNumberTv.setText(mContacts.get(position).getNomineeMobileNumber());


        // The listener is replaced on every bind, so a reused holder acts on the row it is showing
        // now.
        holder.btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second-level invitee is re-invited with its whole model. Every other entry is
                // re-invited by mobile number only.
                if (mContacts.get(position) instanceof MySecondLevelInviteesModel) {
                    CloveBaseActivity.makeToast(mContext,"button clicked ",Toast.LENGTH_LONG).show();
                    mContactClickInterface.reInviteSecondLevel((MySecondLevelInviteesModel) mContacts.get(position));
                }
                else {
                    CloveBaseActivity.makeToast(mContext,"button clicked ",Toast.LENGTH_LONG).show();
                    mContactClickInterface.reInviteNominee(mContacts.get(position).getNomineeMobileNumber());
                }

            }
        });


        // This is the base colouring by accept status. Unknown values fall to the last branch and
        // look the same as NO_ACTION_YET and REJECT.
        if (mContacts.get(position).getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
            holder.llStatusLayout.setVisibility(View.GONE);
            holder.baseLayout.setBackgroundResource(R.color.clove_selected_color);
        } else if (mContacts.get(position).getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()) {
            holder.llStatusLayout.setVisibility(View.VISIBLE);
            holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);
        } else if (mContacts.get(position).getAcceptStatus() == CloveCMNomineeAcceptStatus.REJECT.getValue()) {
            holder.llStatusLayout.setVisibility(View.VISIBLE);
            holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);
        } else {
            holder.llStatusLayout.setVisibility(View.VISIBLE);
            holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);
        }

        holder.btResend.setVisibility(View.VISIBLE);
        holder.btResend.setText(holder.defaultResendText);

        //case of second level Invitees
        if (mContacts.get(position) instanceof MySecondLevelInviteesModel) {
            holder.guardianSelectedIv.setImageResource(R.drawable.clove_logo_icon_thumb);
            holder.btResend.setText("Accept");

            // Invitation status 0 shows green with the button hidden. Any other value shows red
            // with the button labelled "Accept".
            if (((MySecondLevelInviteesModel) mContacts.get(position)).getInvitationStatus() == 0) {
                holder.baseLayout.setBackgroundColor(Color.GREEN);
                holder.btResend.setVisibility(View.GONE);
            } else {
                holder.baseLayout.setBackgroundColor(Color.RED);
            }
        }

        //case of invitees
        else if (mContacts.get(position) instanceof MyInviteesModel) {
            holder.guardianSelectedIv.setImageResource(R.drawable.clove_logo_icon_thumb);
            holder.baseLayout.setBackgroundColor(Color.YELLOW);
        }

        //case of nominee
        else {
            // Plain nominees keep the background chosen by accept status.
            holder.guardianSelectedIv.setImageResource(R.drawable.selected_guardian);
        }


    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }


    // Your holder should contain and initialize a member variable
    // for any view that will be set as you render a row
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Button btResend;
        public CharSequence defaultResendText;
        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ImageView contactPhotoIv;
        public TextView contactNameTv;
        public TextView contactPhoneNumberTv;
        public ImageView guardianSelectedIv;
        public TextView tvStatusText;

        public LinearLayout llStatusLayout;
        public View baseLayout;

        /**
         * Subviews are looked up once here, so binding a row needs no findViewById.
         */
        public ViewHolder(RelativeLayout itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            contactPhotoIv = (ImageView) itemView.findViewById(R.id.contact_photo_iv);
            contactNameTv = (TextView) itemView.findViewById(R.id.contact_name_tv);
            contactPhoneNumberTv = (TextView) itemView.findViewById(R.id.contact_phonenumber_tv);
            guardianSelectedIv = (ImageView) itemView.findViewById(R.id.contact_guardian_selected_iv);
            llStatusLayout = (LinearLayout) itemView.findViewById(R.id.llStatusLayout);
            btResend = (Button) itemView.findViewById(R.id.contact_item_action_button);
            defaultResendText = btResend.getText();

            // The row root itself is the target for background colours.
            baseLayout = itemView;
        }
    }
}

/*
 * Feeds an ExpandableListView from a list of Group objects, each with a title header and a list of
 * MyNomineeModel children. Child rows are drawn in one of two modes. MyResponsibilitiesModel rows
 * show a request whose button sends an accept to the responsibilities listener. All other rows
 * show a re-invite button routed to CloveReInviteInterface, and their colours and labels are set
 * first by accept status and then by subtype. Rows are recycled through a ViewHolder kept in the
 * view tag. Group headers rotate an arrow to match the expanded state, and each arrow view is also
 * stored in a public array by group position.
 */
package com.lanvivel.android.clove.ui.guardianinvite;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.angelsui.ResponsibleForFragmentListener;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MyResponsibilitiesModel;
import lanvivel.commons.model.server.MySecondLevelInviteesModel;
import lanvivel.commons.model.server.UserDataModel;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

import unnamed.ImageLoader;

/**
 * Class to manage the expandable list view group items.
 */
public class ExpandListAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate rows, read colours and resources, load images and show toasts.
     */
    private Context context;
    /**
     * Held as passed and read on every bind and click, so each click works on the list as it
     * stands at that moment.
     */
    private ArrayList<Group> groups;
    /**
     * One slot per group position, overwritten each time that header is bound; it only holds
     * positions 0 to 999.
     */
    public ImageView[] arrow = new ImageView[1000];

    /**
     * Receives re-invite clicks from rows that are not responsibility requests.
     */
    CloveReInviteInterface mContactClickInterface;
    /**
     * Receives accept clicks from responsibility rows that are still awaiting action.
     */
    ResponsibleForFragmentListener mResponsibleForFragmentListener;

    public ExpandListAdapter(Context context, ArrayList<Group> groups,
                             CloveReInviteInterface contactClickInterface, ResponsibleForFragmentListener responsibleForListener) {
        this.context = context;
        this.groups = groups;

        this.mContactClickInterface = contactClickInterface;
        this.mResponsibleForFragmentListener = responsibleForListener;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // No bounds checks; the group's list must already be set, or this throws on null.
        return groups.get(groupPosition).getList().get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the index inside its group, so children at the same index in different
        // groups share an id.
        return childPosition;
    }

    /**
     * Reuses convertView when given one, then restyles it from the child's class and status.
     * Because rows are recycled, each bind sets visibility, text and listeners again rather than
     * relying on what a new row starts with.
     */
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Every child is a MyNomineeModel because Group's list is typed that way; the subclasses
        // pick the rendering branch below.
        final MyNomineeModel nominee = (MyNomineeModel) getChild(groupPosition, childPosition);

        ViewHolder holder;

        // Inflates the layout and caches its view lookups only once per row view; recycled rows
        // take them from the tag.
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contact_item, null);
            holder.contactPhotoIv = (ImageView) convertView.findViewById(R.id.contact_photo_iv);
            holder.contactNameTv = (TextView) convertView.findViewById(R.id.contact_name_tv);
            holder.contactPhoneNumberTv = (TextView) convertView.findViewById(R.id.contact_phonenumber_tv);
            holder.guardianSelectedIv = (ImageView) convertView.findViewById(R.id.contact_guardian_selected_iv);
            holder.llStatusLayout = (LinearLayout) convertView.findViewById(R.id.llStatusLayout);
            holder.btResend = (Button) convertView.findViewById(R.id.contact_item_action_button);
            holder.btRemove = (Button) convertView.findViewById(R.id.contact_item_remove_button);
            holder.baseLayout = convertView;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset because the rejected and second-level branches hide this button, and a recycled
        // row may still have it hidden.
        holder.btResend.setVisibility(View.VISIBLE);

        // setup view for responsibilities for filter
        if (nominee instanceof MyResponsibilitiesModel) {
            MyResponsibilitiesModel response = (MyResponsibilitiesModel) groups.get(groupPosition).getList().get(childPosition);

            UserDataModel userInfo = response.getUserData();
            // A request with no user data is hidden, and one with user data is shown again, since
            // the recycled view may have been hidden earlier.
            if (userInfo == null) {
                holder.baseLayout.setVisibility(View.GONE);
            }

            if (userInfo != null) {
                holder.baseLayout.setVisibility(View.VISIBLE);
                holder.contactNameTv.setText(userInfo.getName());
                String imagePath = ImageLoader.getProfileUrl(userInfo.getId());
                ImageLoader.loadImage(context, holder.contactPhotoIv, imagePath);

                holder.contactPhoneNumberTv.setText(
                        ((MyResponsibilitiesModel) groups.get(groupPosition).getList().get(childPosition)).getUserData().getMobileNumber());
            }

            // A requestType of 1 gets the upper-cased pledge label and the guardian icon; any
            // other value gets ACCEPT and the logo icon.
            if (response.getRequestType() == 1) {
                // Pledge to prtect
                holder.btResend.setText("  Pledge to Protect  ".toUpperCase());
                holder.guardianSelectedIv.setImageResource(R.drawable.selected_guardian);
            } else {
                // Accept to clove
                holder.btResend.setText("ACCEPT");
                holder.guardianSelectedIv.setImageResource(R.drawable.clove_logo_icon);
            }

            // Only rows still without action get the accept click handler. Other statuses are
            // left without a listener.
            holder.btResend.setOnClickListener(null);
            if (response.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()) {
                // Pending requests use the non-selected background with dark text and keep the
                // status strip visible.
                holder.baseLayout.setBackgroundColor(context.getResources().getColor(R.color.clove_non_selected_color));
                holder.contactNameTv.setTextColor(context.getResources().getColor(R.color.clove_fg_text_on_light_color));
                holder.contactPhoneNumberTv.setTextColor(context.getResources().getColor(R.color.clove_fg_text_on_light_color));

                holder.llStatusLayout.setVisibility(View.VISIBLE);

                holder.btResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptResponsibility(groupPosition, childPosition);
                    }
                });
            } else if (response.getAcceptStatus() == CloveCMNomineeAcceptStatus.REJECT.getValue()) {
                // Rejected requests keep the status strip but lose the action button, so they
                // cannot be accepted.
                holder.llStatusLayout.setVisibility(View.VISIBLE);
                holder.btResend.setVisibility(View.GONE);
            } else {
                // Any other status gets the selected-guardian background with the status strip
                // hidden and the name centred vertically.
                holder.llStatusLayout.setVisibility(View.GONE);
                holder.baseLayout.setBackgroundColor(context.getResources()
                        .getColor(R.color.clove_selected_guardian_color));
                holder.contactNameTv.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {

            // setup view for nominees for filter
            // if the view is for re invite option
            holder.btResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up again when the click happens. Second-level invitees
                    // are passed whole, and every other row passes only its mobile number.
                    if (groups.get(groupPosition).getList().get(childPosition) instanceof MySecondLevelInviteesModel) {
                        mContactClickInterface.reInviteSecondLevel((MySecondLevelInviteesModel) groups.get(groupPosition).getList().get(childPosition));
                    } else {
                        mContactClickInterface.reInviteNominee(((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getNomineeMobileNumber());
                    }
                }
            });


            // Status 0 gets the upper-cased re-invite label and the guardian icon, and any other
            // status gets ACCEPT and the logo. The second-level branch further down may overwrite
            // both.
            if (((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getAcceptStatus() == 0) {
                holder.btResend.setText("Re-Invite".toUpperCase());
                holder.guardianSelectedIv.setImageResource(R.drawable.selected_guardian);

            } else {
                holder.btResend.setText("ACCEPT");
                holder.guardianSelectedIv.setImageResource(R.drawable.clove_logo_icon);
            }


            holder.contactNameTv.setText(((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getNomineeName());

            holder.contactPhoneNumberTv.setText(
                    ((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getNomineeMobileNumber());


            // Accepted rows hide the status strip on the selected colour; no-action, rejected and
            // any other status all show the strip on the non-selected colour.
            if (((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getAcceptStatus()
                    == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {

                holder.llStatusLayout.setVisibility(View.GONE);
                holder.baseLayout.setBackgroundResource(R.color.clove_selected_color);

            } else if (((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getAcceptStatus()
                    == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()) {

                holder.llStatusLayout.setVisibility(View.VISIBLE);
                holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);

            } else if (((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getAcceptStatus()
                    == CloveCMNomineeAcceptStatus.REJECT.getValue()) {

                holder.llStatusLayout.setVisibility(View.VISIBLE);
                holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);
            } else {
                holder.llStatusLayout.setVisibility(View.VISIBLE);
                holder.baseLayout.setBackgroundResource(R.color.clove_non_selected_color);
            }

            // Runs after the status styling, so the subtype has the last word on icon, label and
            // background. A second-level invitee with inviteStatus 0 gets the selected colour and
            // loses its button; any other value turns it red. MyInviteesModel rows turn yellow.
            if (groups.get(groupPosition).getList().get(childPosition) instanceof MySecondLevelInviteesModel) {
                holder.guardianSelectedIv.setImageResource(R.drawable.clove_logo_icon_thumb);

                holder.btResend.setText("Accept");

                if (((MySecondLevelInviteesModel) groups.get(groupPosition).getList().get(childPosition)).getInviteStatus() == 0) {
                    holder.baseLayout.setBackgroundResource(R.color.clove_selected_color);
                    holder.btResend.setVisibility(View.GONE);
                } else {
                    holder.baseLayout.setBackgroundColor(Color.RED);
                }
            } else if (groups.get(groupPosition).getList().get(childPosition) instanceof MyInviteesModel) {
                holder.guardianSelectedIv.setImageResource(R.drawable.clove_logo_icon_thumb);
                holder.baseLayout.setBackgroundColor(Color.YELLOW);
            } else {
                holder.guardianSelectedIv.setImageResource(R.drawable.selected_guardian);
            }
        }

        // A tap on the whole row toggles the remove button between visible and gone, then shows a
        // long toast with the row's mobile number.
        holder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Looked up from the clicked view, which is the row itself because baseLayout is
                // the inflated row view.
                final Button button = (Button) view.findViewById(R.id.contact_item_remove_button);

                if (button != null) {
                    if (button.getVisibility() == View.VISIBLE)
                        button.setVisibility(View.GONE);
                    else
                        button.setVisibility(View.VISIBLE);
                }

                CloveBaseActivity.makeToast(context, "U've clicked " + ((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getNomineeMobileNumber(), Toast.LENGTH_LONG).show();

            }
        });



        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        // Throws if this group's list was never set.
        return groups.get(groupPosition).getList().size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    // return the no. of groups.
    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Unlike child rows, no holder is used here; the title and arrow are looked up on every bind.
     */
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        Group group = (Group) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.guardian_selected_group, null);
        }


        // The header layout must contain a view with the support library's title id, or setText
        // below throws on null.
        TextView tv_title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
        arrow[groupPosition] = (ImageView) convertView.findViewById(R.id.arrow);


        tv_title.setText(group.getTitle());
        // Expanded headers show the arrow at 0 degrees, and collapsed ones rotate it -90 degrees,
        // a quarter turn counter-clockwise.
        if (isExpanded) {
            arrow[groupPosition].setRotation(0);
        } else {
            arrow[groupPosition].setRotation(-90);

        }

        return convertView;
    }

    /**
     * Only wired from rows that passed the MyResponsibilitiesModel check, so the cast holds there;
     * true is passed as the second argument.
     */
    private void acceptResponsibility(int groupPosition, int childPosition) {
        mResponsibleForFragmentListener.onResponsibilityAccepted((MyResponsibilitiesModel)
                groups.get(groupPosition).getList().get(childPosition), true);
    }

    /**
     * Reports stable ids even though the ids are positions inside each group.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int arg0, int arg1) {
        // Every child can be selected, whatever its position.
        return true;
    }


    /**
     * Caches the child row's view lookups so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView contactNameTv;
        public TextView tvStatusText;
        public TextView contactPhoneNumberTv;
        public ImageView contactPhotoIv;
        public ImageView guardianSelectedIv;
        public LinearLayout llStatusLayout;
        public Button btResend;
        public View baseLayout;
        Button btRemove;
    }
}

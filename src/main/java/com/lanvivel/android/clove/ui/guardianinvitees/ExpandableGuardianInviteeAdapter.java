/*
 * Feeds an ExpandableListView with guardians as groups and their second-level invitees as
 * children. The constructor builds a map once, linking each guardian to the invitees whose nominee
 * id equals that guardian's user id as text. getChild and getChildrenCount read only this map, so
 * changes made to the passed lists afterwards are not reflected in it. Group rows show the
 * guardian's name, phone and photo; child rows show the invitee's details, are coloured by
 * accepted state, and forward taps to the OnSecondLevelInviteeClick listener.
 */
package com.lanvivel.android.clove.ui.guardianinvitees;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.model.server.MyNomineeModel;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ImageLoader;

public class ExpandableGuardianInviteeAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final ArrayList<MyNomineeModel> mGuardians;
    private final ArrayList<InviteeDataModel> mGuardianInviteeList;
    private final OnSecondLevelInviteeClick mOnClickListner;

    /**
     * Keyed by the guardian objects themselves; lookups use the same instances taken from
     * mGuardians by group position.
     */
    private HashMap<MyNomineeModel, ArrayList<InviteeDataModel>> mGuardianAndInviteeModel = new HashMap<>();

    /**
     * If either list is null, no grouping is done and the map stays empty.
     */
    public ExpandableGuardianInviteeAdapter(Context context, ArrayList<MyNomineeModel> groups, ArrayList<InviteeDataModel> children, OnSecondLevelInviteeClick onClickListner) {
        mGuardianInviteeList = children;
        mGuardians = groups;
        mOnClickListner = onClickListner;
        mContext = context;

        //create a map so that we have list of children of all groups
        groupInviteesByGuardian();
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        // The child position indexes that guardian's matched sublist, not the flat children list
        // passed in.
        return mGuardianAndInviteeModel.get(mGuardians.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Ids are plain positions, which fits hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final InviteeDataModel inviteeInfo = (InviteeDataModel) getChild(groupPosition, childPosition);

        // A recycled row is reused as is; only when none is offered is a new one inflated, with no
        // parent.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.guardian_invitee_item, null);
        }
        // Views are looked up again on every bind, so a new row and a reused row are both filled
        // the same way.
        final View baseLayout = convertView.findViewById(R.id.contact_base_rl);
        final TextView inviteeName = (TextView) convertView.findViewById(R.id.guardian_invitees_invitee_name_tv);
        final TextView inviteePhone = (TextView) convertView.findViewById(R.id.guardian_invitees_invitee_phonenumber_tv);
        final ImageView inviteeImage = (ImageView) convertView.findViewById(R.id.guardian_invitees_invitee_photo_iv);
        final ImageView inviteeStatus = (ImageView) convertView.findViewById(R.id.guardian_invitees_invitee_selected_iv);

        inviteeName.setText(inviteeInfo.getInviteeUser().getName());
        inviteePhone.setText(inviteeInfo.getInviteeUser().getMobileNumber());
        // The photo URL is built from the invitee user's id.
        ImageLoader.loadImage(mContext, inviteeImage, ImageLoader.buildProfilePicUrl(inviteeInfo.getInviteeUser().getId()));

        // Both branches set visibility, background and both text colours, because a reused row may
        // still carry the other state. isAccepted is true for any nonzero accepted value.
        if (inviteeInfo.isAccepted()) {
            inviteeStatus.setVisibility(View.VISIBLE);

                    baseLayout.setBackgroundColor(mContext.getResources().getColor(R.color.clove_selected_color));

                    inviteeName.setTextColor(mContext.getResources().getColor(R.color.clove_fg_text_color));
                    inviteePhone.setTextColor(mContext.getResources().getColor(R.color.clove_fg_text_color));


        } else {
            inviteeStatus.setVisibility(View.GONE);
            baseLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));

            inviteeName.setTextColor(mContext.getResources().getColor(R.color.clove_fg_text_on_light_color));
            inviteePhone.setTextColor(mContext.getResources().getColor(R.color.clove_fg_text_on_light_color));
        }

        // A fresh listener replaces the old one on each bind, so a reused row reports its current
        // invitee.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListner.onInviteeClick(inviteeInfo);
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A guardian with no user id gets an empty sublist, so it shows zero children.
        return mGuardianAndInviteeModel.get(mGuardians.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGuardians.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGuardians.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final MyNomineeModel guardian = (MyNomineeModel) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.guardian_invitee_group_item, null);
        }
        final TextView guardianName = (TextView) convertView.findViewById(R.id.guardian_invitees_guardian_name_tv);
        final TextView guardianPhone = (TextView) convertView.findViewById(R.id.guardian_invitees_guardian_phonenumber_tv);
        final ImageView guardianImage = (ImageView) convertView.findViewById(R.id.guardian_invitees_guardian_photo_iv);

        guardianName.setText(guardian.getNomineeName());
        guardianPhone.setText(guardian.getNomineeMobileNumber());
        // Without a user id there is no photo to load: the image is cleared so a reused row does
        // not show another guardian's picture, and the phone text is replaced by the
        // yet_to_sign_up string.
        if (guardian.getNomineeUserId() != null) {
            ImageLoader.loadImage(mContext, guardianImage, ImageLoader.buildProfilePicUrl(String.valueOf(guardian.getNomineeUserId())));
        } else {
            guardianImage.setImageDrawable(null);
            guardianPhone.setText(R.string.yet_to_sign_up);
        }

        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * map all children to their parent group
     */
    private void groupInviteesByGuardian() {
        if(mGuardians == null || mGuardianInviteeList == null){
            return;
        }
        for (MyNomineeModel guardian : mGuardians) {
            ArrayList<InviteeDataModel> inviteeList = new ArrayList<>();
            for(InviteeDataModel inviteee : mGuardianInviteeList){
                // Ids are compared as strings; for example, user id 42 matches nomineeId "42" but
                // not "042". A guardian with a null user id matches nothing.
                if(guardian.getNomineeUserId() != null &&
                        inviteee.getNomineeId().equals(Integer.toString(guardian.getNomineeUserId()))){
                    inviteeList.add(inviteee);
                }
            }
            // Every guardian gets an entry, even an empty one, so that later lookups by group
            // position find a list.
            mGuardianAndInviteeModel.put(guardian, inviteeList);
        }
    }
}

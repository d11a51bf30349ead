/*
 * Renders an expandable list of fitness buddies and buddy requests, grouped under header titles,
 * with action buttons on each row that forward to a FitnessManageCloversListInterface. Group order
 * comes from the header list, and each header is a key into the map whose list supplies that
 * group's rows; getChild, getChildrenCount and getChildView all find rows through this pair. A row
 * whose id is 0 is handled as a request and any other id as an existing buddy, which decides both
 * the party shown and the button labels. Click handlers read the row's data back from the button
 * tags and pick the callback from the label or the row's state. updateData swaps both collections
 * together and redraws.
 */
package lanvivel.commons.fitnesscommons.Adapters;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.fitnesscommons.FitnessManageCloversListInterface;
import lanvivel.commons.fitnesscommons.model.FitnessCloverData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.R;

public class FitnessCloversExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Log tag for the Logger calls in this adapter.
     */
    private final String TAG = FitnessCloversExpandableListAdapter.class.getSimpleName();
    private Context _context;
    /**
     * Ordered group titles; the index in this list is the group position.
     */
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<FitnessCloverData>> myCloversModel;
    /**
     * Receives the accept, reinvite, reject, delete-sent and unfriend actions from the row
     * buttons.
     */
    FitnessManageCloversListInterface mFitnessManageCloversListInterface;
    /**
     * One day time in milli seconds.
     */
    public static final int TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;
    /**
     * The signed-in user's id as a string. It is compared against String.valueOf of numeric user
     * ids, so an id of 42 matches "42".
     */
    private String mUserId;

    /**
     * Holds the views of one child row so the click listeners and the image callback can reach
     * them.
     */
    public static class ViewHolder {
        public RelativeLayout baseLayout;
        public ImageView photoView;
        public TextView nameView, numberView, acceptButton, deleteButton;
    }

    public FitnessCloversExpandableListAdapter(Context context, List<String> listDataHeader,
                                               HashMap<String, List<FitnessCloverData>> listChildData, FitnessManageCloversListInterface fitnessManageCloversListInterface) {
        // The user id is read once here, so a later change in preferences only takes effect in a
        // new adapter.
        this.mUserId = AppPreferences.getUserModel(context).getUserId();
        this._context = context;
        this._listDataHeader = listDataHeader;
        this.myCloversModel = listChildData;
        mFitnessManageCloversListInterface = fitnessManageCloversListInterface;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Finds the group's list by its header title, then indexes into it; a child index out of
        // range throws.
        return this.myCloversModel.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions within the group, which agrees with hasStableIds returning
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, final ViewGroup parent) {

        String userName;
        String userNumber;
        String imageUrl = null;
        String imageFileName = null;
        // The row's data; it is also stored as the tag of both buttons so each listener acts on
        // the row it belongs to.
        final FitnessCloverData buddies = (FitnessCloverData) getChild(groupPosition, childPosition);
        final ViewHolder finalHolder = new ViewHolder();
        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.fitness_list_item, null);
        finalHolder.baseLayout = (RelativeLayout) convertView.findViewById(R.id.clover_base_rl);
        finalHolder.photoView = ((ImageView) convertView.findViewById(R.id.clover_photo_iv));
        finalHolder.nameView = ((TextView) convertView.findViewById(R.id.clover_name_tv));
        finalHolder.numberView = (TextView) convertView.findViewById(R.id.clover_number_tv);
        finalHolder.acceptButton = (TextView) convertView.findViewById(R.id.accept_button);
        finalHolder.deleteButton = (TextView) convertView.findViewById(R.id.delete_button);
        finalHolder.photoView.setImageResource(R.drawable.profile_icon);
        if (buddies != null) {
            finalHolder.acceptButton.setTag(buddies);
            finalHolder.deleteButton.setTag(buddies);
            Logger.log(TAG, "id" + buddies.getId());
            // Show the other party's details depending on who sent the request
            if (buddies.getId() == 0) {
                if (buddies.getToUserId() == 0) {
                    userName = buddies.getToCloverName();
                    userNumber = buddies.getToUserMobileNumber();
                } else {
                    if (mUserId.equals(String.valueOf(buddies.getFromUserId()))) {
                        userName = buddies.getToCloverName();
                        userNumber = buddies.getToUserMobileNumber();
                        imageUrl = buddies.getToUserDpUrl();
                        imageFileName = buddies.getToUserProfilePictureName();
                    } else {
                        userName = buddies.getFromUserName();
                        userNumber = buddies.getFromUserMobileNumber();
                        imageUrl = buddies.getFromUserDpUrl();
                        imageFileName = buddies.getFromUserProfilePictureName();
                    }
                }
            } else {
                // Existing buddy: the row's own name, number and picture fields are shown.
                userName = buddies.getName();
                userNumber = buddies.getMobileNumber();
                imageUrl = buddies.getDpUrl();
                imageFileName = buddies.getProfilePictureName();
            }
            finalHolder.nameView.setText(userName);
            finalHolder.numberView.setText(userNumber);
            // Without an image URL the placeholder icon is kept.
            if (imageUrl == null) {
                finalHolder.photoView.setImageResource(R.drawable.profile_icon);
            } else {
                // The circular bitmap is cached on the data object after the first load, so later
                // binds of the same row reuse it instead of loading again.
                if (buddies.userProfilePicture == null) {
                    ImageLoader.loadImage(this._context, new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                            // Converts the loaded bitmap to a circle for display and stores a
                            // circular copy on the row data for later binds.
                            finalHolder.photoView.setImageBitmap(AppUtils.toCircleBitmap(resource));
                            buddies.userProfilePicture = AppUtils.toCircleBitmap(resource);
                        }
                    }, imageUrl, imageFileName);
                } else {
                    finalHolder.photoView.setImageBitmap(buddies.userProfilePicture);
                }
            }

            // Button labels depend on the row type and on who sent a pending request.
            if (buddies.getId() == 0) {
                long currentDate = System.currentTimeMillis();
                String apiDateString = buddies.getLastInvitedDate();
                String[] parts = apiDateString.split("T");
                String fetchDate = parts[0];
                String fetchTime = parts[1];

                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm:ss");
                try {
                    Calendar sc = Calendar.getInstance();
                    int offset = sc.getTimeZone().getOffset(sc.getTimeInMillis());
                    long mills = formatDate.parse(fetchDate).getTime();
                    long timeInMillis = formatTime.parse(fetchTime).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Pending request sent by the current user: offer reinvite and delete.
                if (String.valueOf(buddies.getFromUserId()).equals(mUserId) &&
                        buddies.getRequestStatus().equals("PENDING")) {
                    finalHolder.acceptButton.setText(_context.getString(R.string.fitness_reinvite));
                    finalHolder.acceptButton.setVisibility(View.VISIBLE);
                    finalHolder.deleteButton.setText(_context.getString(R.string.fitness_delete));
                    finalHolder.deleteButton.setVisibility(View.VISIBLE);
                } else if (!String.valueOf(buddies.getFromUserId()).equals(mUserId) &&
                        buddies.getRequestStatus().equals("PENDING")) {
                    // Pending request sent by someone else: the same two buttons become accept and
                    // reject.
                    finalHolder.acceptButton.setText(_context.getString(R.string.fitness_accept));
                    finalHolder.acceptButton.setVisibility(View.VISIBLE);
                    finalHolder.deleteButton.setText(_context.getString(R.string.fitness_reject));
                    finalHolder.deleteButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Existing buddies get only an unfriend action; the accept button is hidden.
                finalHolder.acceptButton.setVisibility(View.GONE);
                finalHolder.deleteButton.setText(_context.getString(R.string.fitness_unfriend));
                finalHolder.deleteButton.setVisibility(View.VISIBLE);
            }

            // The action is chosen from the button's current label, since the same view reads
            // either accept or reinvite.
            finalHolder.acceptButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FitnessCloverData tag = (FitnessCloverData) v.getTag();
                    TextView tv = (TextView) v;
                    // Both sides are lowercased before comparing, so a case difference between the
                    // shown label and the string resource still matches.
                    String buttonTextView = tv.getText().toString().toLowerCase();
                    Logger.log(TAG, "button text" + buttonTextView);
                    if (buttonTextView.equals(_context.getString(R.string.fitness_accept).toLowerCase())) {
                        // Accepting passes the recipient id, the request id and the row data.
                        mFitnessManageCloversListInterface.updateRequest(tag.getToUserId(), tag.getRequestId(), "accept", tag);

                        AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                                CloveAnalyticsModel.create().setScreenName2(Screen.fit_social_manage_buddy.toString())
                                        .setDescriptionKey2(Description.accept_request.toString())
                                        .setUiElementName2(UiElement.accept_request_button.toString())

                                        .addParameter(CloveAnalyticsModel.KEY.kh_buddy_mobile_number.toString(),
                                                tag.getMobileNumber()));

                    } else {

                        // Any label other than accept is treated as reinvite, and the sender id is
                        // passed instead.
                        mFitnessManageCloversListInterface.updateRequest(tag.getFromUserId(), tag.getRequestId(), "reinvite", tag);

                        AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                                CloveAnalyticsModel.create().setScreenName2(Screen.fit_social_manage_buddy.toString())
                                        .setDescriptionKey2(Description.reinvite_request.toString())
                                        .setUiElementName2(UiElement.reinvite_request_button.toString())

                                        .addParameter(CloveAnalyticsModel.KEY.kh_buddy_mobile_number.toString(),
                                                tag.getMobileNumber())
                        );
                    }

                }
            });

            finalHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network nothing is sent; a toast asks the user to check the
                    // connection instead.
                    if (AppUtils.isNetworkAvailable(_context)) {
                        FitnessCloverData tag = (FitnessCloverData) v.getTag();
                        CloveBaseActivity.makeToast(_context, _context.getString(R.string.deleting), Toast.LENGTH_SHORT).show();
                        if (tag.getId() == 0) {
                            // Same test as the labelling step: a pending request sent by the
                            // current user is withdrawn, identified by its position within the
                            // group and its request id.
                            if (String.valueOf(tag.getFromUserId()).equals(mUserId) && tag.getRequestStatus().equals("PENDING")) {
                                //Clicked delete for cloverRequestSent Section
                                mFitnessManageCloversListInterface.deleteSentRequest(childPosition, tag.getRequestId());

                                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                                        CloveAnalyticsModel.create().setScreenName2(Screen.fit_social_manage_buddy.toString())
                                                .setDescriptionKey2(Description.delete_buddy_message.toString())
                                                .setUiElementName2(UiElement.delete_sent_request_button.toString())

                                                .addParameter(CloveAnalyticsModel.KEY.kh_buddy_mobile_number.toString(),
                                                        tag.getMobileNumber()));


                            } else {

                                // Any other request row is rejected on behalf of the current user.
                                // Integer.parseInt needs mUserId to hold a decimal integer, or it
                                // throws NumberFormatException.
                                mFitnessManageCloversListInterface.updateRequest(Integer.parseInt(mUserId), tag.getRequestId(), "reject", tag);

                                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                                        CloveAnalyticsModel.create().setScreenName2(Screen.fit_social_manage_buddy.toString())
                                                .setDescriptionKey2(Description.reject_request.toString())
                                                .setUiElementName2(UiElement.reject_request_button.toString())

                                                .addParameter(CloveAnalyticsModel.KEY.kh_buddy_mobile_number.toString(),
                                                        tag.getMobileNumber()));

                            }
                        } else {

                            // Existing buddies are removed by their id, together with the child
                            // position within the group.
                            mFitnessManageCloversListInterface.unfriend(childPosition, tag.getId());

                            AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                                    CloveAnalyticsModel.create().setScreenName2(Screen.fit_social_manage_buddy.toString())
                                            .setDescriptionKey2(Description.unfriend_buddy.toString())
                                            .setUiElementName2(UiElement.unfriend_buddy_button.toString())

                                            .addParameter(CloveAnalyticsModel.KEY.kh_buddy_mobile_number.toString(),
                                                    tag.getMobileNumber()));

                        }
                    } else {
                        AppUtils.showToast(_context, _context.getResources().getString(R.string.checkyourinternet));
                    }

                }
            });
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Same lookup as getChild; the size becomes the count badge in getGroupView.
        return this.myCloversModel.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Group views are reused through convertView; only the title and the count are bound
        // again.
        String headerTitle = (String) getGroup(groupPosition);
        int countChilds = getChildrenCount(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fitness_list_group,
                    null);
        }
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        TextView countChild = (TextView) convertView.findViewById(R.id.list_count);
        lblListHeader.setTypeface(null, Typeface.NORMAL);
        lblListHeader.setText(headerTitle);
        countChild.setVisibility(View.VISIBLE);
        countChild.setText(String.valueOf(countChilds));
        // The child count shows only while the group is collapsed; a group with 3 rows shows "3"
        // until it is expanded.
        if (isExpanded) {
            countChild.setVisibility(View.GONE);
        } else {
            countChild.setVisibility(View.VISIBLE);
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
     * Replaces both collections by reference and asks for a redraw. The header list and the map
     * passed in must match each other, as getChild requires.
     */
    public void updateData(List<String> newListDataHeader,
                           HashMap<String, List<FitnessCloverData>> newListChildData) {

        this._listDataHeader = newListDataHeader;
        this.myCloversModel = newListChildData;
        notifyDataSetChanged();
    }
}

/*
 * Binds a flat list of safety-network entries into one row layout, choosing a path per item:
 * requests received from others go through bindResponsibility, and every other item is cast to
 * MyNomineeModel and goes through bindNominee. Each bind first resets the recycled holder, then
 * sets name, number, arrow, role icon, photo, action button and status line from the item's accept
 * status. Actions go out through the two listener interfaces given to the constructor, except
 * removal, which the adapter sends itself as a DELETE. A successful removal takes the entry out of
 * the caller's own list object, which the adapter holds rather than copies.
 */
package lanvivel.commons.safetycommons;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.angelsui.ResponsibleForFragmentListener;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.MyResponsibilitiesModel;
import lanvivel.commons.model.server.MySecondLevelInviteesModel;
import lanvivel.commons.model.server.UserDataModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvivel.android.clove.ui.guardianinvite.CloveReInviteInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ApiJsonRequestWithHeaders;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.R;
import unnamed.RequestManager;

/**
 * The rows of the safety network lists, as ExpandListAdapter draws them, in one flat list that
 * may mix the user's guardians and clovers (MyNomineeModel, MyInviteesModel), their second level
 * (MySecondLevelInviteesModel) and the requests the user received (MyResponsibilitiesModel).
 * <p>
 * A pending request has Accept on its button and Decline on its status text, both answered by the
 * ResponsibleForFragmentListener. A pending guardian or clover of the user has Re-Invite, a
 * second-level clover Accept, both through the CloveReInviteInterface. Tapping the icon of the
 * user's own guardian or clover turns it into a delete icon; a second tap removes the person on
 * the server and then from this list.
 */
public class SafetyRecyclerViewListAdapter extends RecyclerView.Adapter<SafetyRecyclerViewListAdapter.ViewHolder> {

    private static final String TAG = SafetyRecyclerViewListAdapter.class.getName();

    /**
     * Shared by all instances; GuardianInviteFragmentSecondTime clears it when it is detached.
     */
    public static boolean isReplaceClicked = false;

    private final FragmentActivity mActivity;
    /**
     * The caller's list itself, so removals made in removeNominee change it for the caller too.
     */
    private final ArrayList<Object> mItems;
    private final ResponsibleForFragmentListener mResponsibleForFragmentListener;
    private final CloveReInviteInterface mContactClickInterface;

    public SafetyRecyclerViewListAdapter(FragmentActivity activity, ArrayList<Object> items,
                                         ResponsibleForFragmentListener responsibleForFragmentListener,
                                         CloveReInviteInterface contactClickInterface) {
        mActivity = activity;
        mItems = items;
        mResponsibleForFragmentListener = responsibleForFragmentListener;
        mContactClickInterface = contactClickInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item_exp_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled: placeholder photo, no pending delete and a visible row first.
        holder.contactPhotoIv.setImageResource(R.drawable.profile_icon);
        holder.isDeleteOptionShowing = false;
        // Clearing the token makes any earlier photo load still running for this holder drop its
        // result instead of painting another row's face.
        holder.photoRequest = null;
        holder.baseLayout.setVisibility(View.VISIBLE);
        // Only some bind paths set these listeners again, so stale ones from the previous item are
        // removed first.
        holder.tvStatusText.setOnClickListener(null);
        holder.guardianSelectedIv.setOnClickListener(null);

        Object item = mItems.get(position);
        if (item instanceof MyResponsibilitiesModel) {
            bindResponsibility(holder, (MyResponsibilitiesModel) item);
        } else {
            // Every item that is not a MyResponsibilitiesModel is cast here; an item of any other
            // type throws ClassCastException.
            bindNominee(holder, (MyNomineeModel) item);
        }
    }

    private void bindResponsibility(final ViewHolder holder, final MyResponsibilitiesModel responsibility) {
        final UserDataModel creator = responsibility.getCreator();
        // A request without the person who sent it cannot be shown.
        if (creator == null) {
            holder.baseLayout.setVisibility(View.GONE);
            return;
        }
        // The creator's name must be non-null here, unlike the nominee path, which guards a null
        // name.
        holder.contactNameTv.setText(creator.getName().toUpperCase());
        holder.contactPhoneNumberTv.setText(creator.getMobileNumber());
        // Received requests point the arrow left and the user's own people right, as in
        // bindNominee; both tilt it by -45 degrees.
        holder.clovetToClover.setBackgroundResource(R.drawable.left_arrow_color);
        holder.clovetToClover.setRotation(-45f);
        loadPhoto(holder, creator);
        // Request type 1 is drawn as a guardian; any other value is drawn as a clover.
        holder.guardianSelectedIv.setImageResource(responsibility.getRequestType() == 1
                ? R.drawable.guardian_icon : R.drawable.clover_selected);

        // Only an unanswered request offers actions. A rejected one shows just the rejected label,
        // and any other status hides both the button and the status line.
        if (responsibility.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()) {
            holder.btResend.setText(mActivity.getString(R.string.accept));
            holder.btResend.setVisibility(View.VISIBLE);
            holder.llStatusLayout.setVisibility(View.VISIBLE);
            holder.tvStatusText.setText("Decline".toUpperCase());
            holder.btResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "accept_invitation", "C22_Safety_Network_List", "fragment");
                    // The second argument is the same type-1 test as the icon, telling the
                    // listener whether a guardian request was accepted.
                    mResponsibleForFragmentListener.onResponsibilityAccepted(responsibility, responsibility.getRequestType() == 1);
                }
            });
            holder.tvStatusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mResponsibleForFragmentListener.onResponsibilityRejected(responsibility);
                }
            });
        } else if (responsibility.getAcceptStatus() == CloveCMNomineeAcceptStatus.REJECT.getValue()) {
            holder.btResend.setVisibility(View.GONE);
            holder.llStatusLayout.setVisibility(View.VISIBLE);
            holder.tvStatusText.setText(mActivity.getString(R.string.rejected));
        } else {
            holder.btResend.setVisibility(View.GONE);
            holder.llStatusLayout.setVisibility(View.GONE);
        }
    }

    private void bindNominee(final ViewHolder holder, final MyNomineeModel nominee) {
        holder.contactNameTv.setText(nominee.getNomineeName() == null ? "" : nominee.getNomineeName().toUpperCase());
        holder.contactPhoneNumberTv.setText(nominee.getNomineeMobileNumber());
        holder.clovetToClover.setBackgroundResource(R.drawable.right_arrow_color);
        holder.clovetToClover.setRotation(-45f);
        // The photo loads only when the entry has both a user id and a user record; otherwise the
        // placeholder set in onBindViewHolder stays.
        if (nominee.getNomineeUserId() != null && nominee.getNomineeUser() != null) {
            loadPhoto(holder, nominee.getNomineeUser());
        }

        // Second-level entries differ in icon, button label and button action, and their role icon
        // ignores taps.
        final boolean secondLevel = nominee instanceof MySecondLevelInviteesModel;
        if (secondLevel) {
            holder.guardianSelectedIv.setImageResource(R.drawable.clover_selected);
            holder.btResend.setText("Accept");
            // A second-level clover that has not accepted yet has nothing to act on.
            holder.btResend.setVisibility(((MySecondLevelInviteesModel) nominee).getStatus() == 0 ? View.GONE : View.VISIBLE);
        } else {
            holder.guardianSelectedIv.setImageResource(nominee instanceof MyInviteesModel
                    ? R.drawable.clover_selected : R.drawable.guardian_icon);
            holder.btResend.setText("Re-Invite".toUpperCase());
            // Re-Invite is offered only while the invitation is unanswered.
            holder.btResend.setVisibility(nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue()
                    ? View.VISIBLE : View.GONE);
        }
        // secondLevel and nominee are captured at bind time, so a click acts on the item this
        // holder showed when it was last bound.
        holder.btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondLevel) {
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "clovers_accept", "C22_Safety_Network_List", "fragment");
                    mContactClickInterface.reInviteSecondLevel((MySecondLevelInviteesModel) nominee);
                } else {
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "re_invite_clover", "C22_Safety_Network_List", "fragment");
                    // Only the phone number is passed for a re-invite, not the model.
                    mContactClickInterface.reInviteNominee(nominee.getNomineeMobileNumber());
                }
            }
        });

        // Pending tracker: shown until the person accepted.
        if (nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.ACCEPT.getValue()) {
            holder.llStatusLayout.setVisibility(View.GONE);
        } else {
            holder.llStatusLayout.setVisibility(View.VISIBLE);
            // Any status other than ACCEPT shows a status line: REJECT reads rejected, and every
            // other value reads pending.
            holder.tvStatusText.setText(nominee.getAcceptStatus() == CloveCMNomineeAcceptStatus.REJECT.getValue()
                    ? mActivity.getString(R.string.rejected) : mActivity.getString(R.string.pending));
        }

        // The role icon to restore when a delete is cancelled or sent. It matches what was set
        // above: a MyInviteesModel or second-level entry gets the clover icon, anything else the
        // guardian icon.
        final int icon = nominee instanceof MyInviteesModel || secondLevel ? R.drawable.clover_selected : R.drawable.guardian_icon;
        holder.guardianSelectedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondLevel) {
                    return;
                }
                // Two taps are needed: the first only swaps in the delete icon, the second sends
                // the removal. The flag lives on the holder and is reset on every bind.
                if (!holder.isDeleteOptionShowing) {
                    holder.guardianSelectedIv.setImageResource(R.drawable.delete_icon);
                    holder.isDeleteOptionShowing = true;
                } else {
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, nominee instanceof MyInviteesModel ? "remove_clover" : "remove_guadian", "C22_Safety_Network_List", "fragment");
                    CloveBaseActivity.makeToastFromResource(mActivity, R.string.deleting, Toast.LENGTH_SHORT).show();
                    removeNominee(nominee);
                    // Icon and flag go back right away, before the server answers; the row only
                    // leaves the list in removeNominee's success callback.
                    holder.guardianSelectedIv.setImageResource(icon);
                    holder.isDeleteOptionShowing = false;
                }
            }
        });
        // Tapping the row cancels a pending delete.
        holder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.isDeleteOptionShowing) {
                    holder.guardianSelectedIv.setImageResource(icon);
                    holder.isDeleteOptionShowing = false;
                }
            }
        });
    }

    private void loadPhoto(final ViewHolder holder, UserDataModel user) {
        // A fresh token per load, stored on the holder. The callback paints only if the holder
        // still carries this same token, so a slow load started for an earlier item of a recycled
        // holder cannot overwrite the current row's photo.
        final Object request = new Object();
        holder.photoRequest = request;
        ImageLoader.loadImage(mActivity, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                if (holder.photoRequest == request) {
                    holder.contactPhotoIv.setImageBitmap(AppUtils.toCircleBitmap(resource));
                }
            }
        }, user.getDpUrl(), user.getProfilePictureName());
    }

    /**
     * Sends a DELETE for one entry: a clover to removeInvitee/ with the x-clovenet-mobileNumber
     * header, a guardian to removeNominee/ with x-clove-mobileNumber, both for the current user.
     * On success the stored guardians and clovers are fetched again and the row leaves the list;
     * on failure the error is only logged and the row stays.
     */
    private void removeNominee(final MyNomineeModel nominee) {
        String url;
        HashMap<String, String> headers = new HashMap<String, String>();
        if (nominee instanceof MyInviteesModel) {
            headers.put("x-clovenet-mobileNumber", nominee.getNomineeMobileNumber());
            // The current user's id completes the path; the person to remove is named only by the
            // phone-number header.
            url = RequestManager.getInstance().getUrl("removeInvitee/") + AppPreferences.getUserModel(mActivity).getId();
        } else {
            headers.put("x-clove-mobileNumber", nominee.getNomineeMobileNumber());
            url = RequestManager.getInstance().getUrl("removeNominee/") + AppPreferences.getUserModel(mActivity).getId();
        }
        // No request body is sent.
        ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.DELETE, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log(TAG, response.toString());
                        // Both services are started whichever kind of entry was removed.
                        AppPreferences.startInviteesService(mActivity);
                        AppPreferences.startMyNomineesService(mActivity);
                        // ArrayList.remove(Object) matches with equals() and removes the first
                        // match; if the list no longer holds a match, it is left unchanged.
                        // notifyDataSetChanged then redraws every row.
                        mItems.remove(nominee);
                        notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.log(TAG, "Volley Error for removing user : " + error);
            }
        }, headers);
        // Tagged with the class name, so queued removals can be found or cancelled by that tag.
        request.setTag(TAG);
        RequestManager.getInstance().addToRequestQueue(request);
    }

    @Override
    public int getItemCount() {
        // Rows hidden for requests without a creator still count here.
        return mItems.size();
    }

    /**
     * Caches the row's views once per inflated row; isDeleteOptionShowing and photoRequest are
     * per-holder state that onBindViewHolder resets on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView contactPhotoIv;
        final TextView contactNameTv;
        final TextView contactPhoneNumberTv;
        final ImageView guardianSelectedIv;
        final Button btResend;
        final LinearLayout llStatusLayout;
        final TextView tvStatusText;
        final ImageView clovetToClover;
        final View baseLayout;
        boolean isDeleteOptionShowing;
        Object photoRequest;

        ViewHolder(View view) {
            super(view);
            contactPhotoIv = (ImageView) view.findViewById(R.id.contact_photo_iv);
            contactNameTv = (TextView) view.findViewById(R.id.contact_name_tv);
            contactPhoneNumberTv = (TextView) view.findViewById(R.id.contact_phonenumber_tv);
            guardianSelectedIv = (ImageView) view.findViewById(R.id.contact_guardian_selected_iv);
            btResend = (Button) view.findViewById(R.id.contact_item_action_button);
            llStatusLayout = (LinearLayout) view.findViewById(R.id.llStatusLayout);
            tvStatusText = (TextView) view.findViewById(R.id.contact_item_status_text_tv);
            clovetToClover = (ImageView) view.findViewById(R.id.clover_arrow);
            // The row root doubles as baseLayout, so hiding it hides the whole row while the item
            // still counts in getItemCount.
            baseLayout = view;
        }
    }
}

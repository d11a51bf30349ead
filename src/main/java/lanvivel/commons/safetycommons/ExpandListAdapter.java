/*
 * Backs an expandable list whose groups each hold nominee-type models, drawing every child as a
 * contact row with photo, name, number, status area, role icon and action button. Responsibility
 * items show their creator and offer an accept button routed to the responsibility listener; all
 * other items show the nominee and offer a re-invite routed to the re-invite interface. Tapping
 * the role icon twice on a non-responsibility row sends a DELETE request, and only its success
 * callback removes the item from its group and refreshes the list. Tapping the photo or row opens
 * a dialog with the enlarged photo and a role caption. Both listener fields are read in click
 * handlers without a null check and nothing in this class assigns them, so they need a value
 * before those buttons are tapped.
 */
package lanvivel.commons.safetycommons;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.RequestManager;
import com.lanvivel.android.clove.ui.guardianinvite.CloveReInviteInterface;
import com.lanvivel.android.clove.ui.guardianinvite.Group;

public class ExpandListAdapter extends BaseExpandableListAdapter
{

	/**
	 * Used as the log tag and as the Volley tag of every removal request.
	 */
	private static final String TAG = ExpandListAdapter.class.getName();
	private Context context;
	/**
	 * The caller's list itself, read by position on every adapter call and shrunk by the removal
	 * success callback.
	 */
	private ArrayList<Group> groups;
	/**
	 * One slot per group, sized at construction; getGroupView stores each group's arrow image here
	 * so it can be rotated for the expansion state.
	 */
	public ImageView[] arrow;
	/**
	 * Icon restored after the second tap of a delete, chosen in the role-icon click handler; one
	 * field shared by all rows.
	 */
	Drawable mPrevDrawable;
	ResponsibleForFragmentListener mResponsibleForFragmentListener;
	CloveReInviteInterface mContactClickInterface;

	/**
	 * Keeps the given list rather than a copy, so arrow has exactly as many slots as there are
	 * groups at this moment.
	 */
	public ExpandListAdapter(Context context, ArrayList<Group> groups)
	{
		this.context = context;
		this.groups = groups;
		arrow = new ImageView[groups.size()];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groups.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// The id is only the child position, so it is unique within a group but repeats across
		// groups.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		View view;

		// Every child is cast to MyNomineeModel, so each group list may hold only that type or its
		// subtypes such as the responsibility, invitee and second-level models checked below.
		final MyNomineeModel item = (MyNomineeModel) getChild(groupPosition, childPosition);

		// First use inflates the row and caches its views in a ViewHolder stored as the view's
		// tag; a recycled view reuses that holder.
		if (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(AppResources.layout.contact_item_exp_list, null);

			holder.contactPhotoIv = (ImageView) view.findViewById(AppResources.id.contact_photo_iv);
			holder.contactNameTv = (TextView) view.findViewById(AppResources.id.contact_name_tv);
			holder.contactPhoneNumberTv = (TextView) view.findViewById(AppResources.id.contact_phonenumber_tv);
			holder.guardianSelectedIv = (ImageView) view.findViewById(AppResources.id.contact_guardian_selected_iv);
			holder.llStatusLayout = (LinearLayout)view.findViewById(AppResources.id.llStatusLayout);
			holder.btResend = (Button) view.findViewById(AppResources.id.contact_item_action_button);
			holder.btRemove = (Button) view.findViewById(AppResources.id.contact_item_remove_button);
			holder.grayLine = (View) view.findViewById(AppResources.id.gray_line);
			holder.clovetToClover = (ImageView) view.findViewById(AppResources.id.clover_arrow);
			holder.baseLayout = view;

			view.setTag(holder);
		} else
		{
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows still carry the previous item's photo, photo tag and delete mode, so these
		// are reset before binding.
		holder.contactPhotoIv.setImageResource(AppResources.drawable.profile_icon);
		holder.contactPhotoIv.setTag(null);
		holder.isDelecteOptionShowing = false;
		holder.btResend.setText(context.getString(AppResources.string.re_invite));
		// Keeps whatever visibility the recycled button had; each branch below then sets it for
		// its own case.
		if(holder.btResend.getVisibility() == View.VISIBLE)
		{
			holder.btResend.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.btResend.setVisibility(View.GONE);
		}

		if (item instanceof MyResponsibilitiesModel)
		{
			MyResponsibilitiesModel responsibilitiesModel = (MyResponsibilitiesModel) groups.get(groupPosition).getList().get(childPosition);
			UserDataModel creatorModel = responsibilitiesModel.getCreator();
			// A responsibility without a creator hides the whole row and returns early, so
			// listeners, colours and the gray line set for an earlier item on this view stay as
			// they were.
			if(creatorModel == null)
			{
				holder.baseLayout.setVisibility(View.GONE);
				return view;
			}
			// Made visible again because a recycled view may have been hidden by the early return
			// above.
			holder.baseLayout.setVisibility(View.VISIBLE);
			holder.contactNameTv.setText(creatorModel.getName().toUpperCase());
			holder.clovetToClover.setBackgroundResource(AppResources.drawable.left_arrow_color);
			holder.clovetToClover.setRotation(-45f);

			String profileName = creatorModel.getDpUrl();
			Logger.log("phototest","circle image respo mode "+profileName);
			// The photo tag is what the row and photo click handlers pass to showEnlargedPhoto.
			holder.contactPhotoIv.setTag(responsibilitiesModel);
			// Loads the creator's picture asynchronously, passing its URL and the nominee user's
			// picture name, and draws the result cropped to a circle; getNomineeUser must not be
			// null here.
			ImageLoader.loadImage(context, new SimpleTarget<Bitmap>()
			{

				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition)
				{
					holder.contactPhotoIv.setImageBitmap(AppUtils.toCircleBitmap(resource));
				}
					  },
					  profileName,
					  responsibilitiesModel.getNomineeUser().getProfilePictureName()
					 );

			holder.contactPhoneNumberTv.setText(((MyResponsibilitiesModel)groups.get(groupPosition).getList().get(childPosition))
												.getCreator().getMobileNumber());

			// Status 0 turns the action button into an Accept button; any other status hides it.
			if (responsibilitiesModel.getAcceptStatus() == 0)
			{
				holder.btResend.setText(context.getString(AppResources.string.accept));
				holder.btResend.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.btResend.setVisibility(View.GONE);
			}

			// An isNominee value of 1 shows the guardian icon; otherwise the clover icon is set
			// and the icon's visibility is left as the recycled view had it.
			if (responsibilitiesModel.getIsNominee() == 1)
			{
				holder.guardianSelectedIv.setImageResource(AppResources.drawable.guardian_icon);
				holder.guardianSelectedIv.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.guardianSelectedIv.setImageResource(AppResources.drawable.clover_selected);
			}

			// Pending invitations get dark text, a visible status area and a click that accepts;
			// rejected ones show the status area with no button; any other status hides the status
			// area and centres the name vertically.
			if (responsibilitiesModel.getAcceptStatus() == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue())
			{
				holder.contactNameTv.setTextColor(context.getResources().getColor(AppResources.color.clove_fg_text_on_light_color));
				holder.contactPhoneNumberTv.setTextColor(context.getResources().getColor(AppResources.color.clove_fg_text_on_light_color));

				holder.llStatusLayout.setVisibility(View.VISIBLE);
				// Only pending rows get a new button listener, which is enough because the button
				// is hidden for every other status.
				holder.btResend.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,"accept_invitation","C22_Safety_Network_List","fragment");


						onResponsibilityClicked(groupPosition, childPosition);

					}
				});
			}
			else if (responsibilitiesModel.getAcceptStatus() == CloveCMNomineeAcceptStatus.REJECT.getValue())
			{

				holder.llStatusLayout.setVisibility(View.VISIBLE);
				holder.btResend.setVisibility(View.GONE);
			}
			else
			{
				holder.llStatusLayout.setVisibility(View.GONE);
				holder.contactNameTv.setGravity(Gravity.CENTER_VERTICAL);
			}
		}
		else
		{
		 final MyNomineeModel myNominee = (MyNomineeModel) getChild(groupPosition, childPosition);
			holder.baseLayout.setVisibility(View.VISIBLE);
			// Without a nominee user id the default profile icon from the reset above stays in
			// place.
			if (myNominee.getNomineeUserId() != null)
			{
				String profileName = myNominee.getNomineeUser() != null ? myNominee.getNomineeUser().getDpUrl() : null;
				Logger.log("phototest","circle image My nominee model "+profileName);
				// The photo is tagged only when a nominee user exists; otherwise the tag stays
				// null and tapping the photo opens nothing.
				holder.contactPhotoIv.setTag(myNominee.getNomineeUser() != null ? myNominee : null);

					if(myNominee.getNomineeUser()!=null){
						ImageLoader.loadImage(context, new SimpleTarget<Bitmap>()
								{

									@Override
									public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition)
									{
										holder.contactPhotoIv.setImageBitmap(AppUtils.toCircleBitmap(resource));
									}
								},
                            profileName,
                            myNominee.getNomineeUser().getProfilePictureName()
						);
				}
			}
			holder.clovetToClover.setBackgroundResource(AppResources.drawable.right_arrow_color);
			holder.clovetToClover.setRotation(-45f);
			// The item is looked up by position again at click time; second-level invitees are
			// re-invited as whole models, all others by their mobile number.
			holder.btResend.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(groups.get(groupPosition).getList().get(childPosition) instanceof MySecondLevelInviteesModel)
					{
						AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,"clovers_accept","C22_Safety_Network_List","fragment");
						mContactClickInterface.reInviteSecondLevel(
								((MySecondLevelInviteesModel)groups.get(groupPosition).getList().get(childPosition)));
					}
					else
					{
						AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,"re_invite_clover","C22_Safety_Network_List","fragment");
						mContactClickInterface.reInviteNominee(((MyNomineeModel)groups.get(groupPosition).getList().get(childPosition)).getNomineeMobileNumber());
					}
				}
			});

			// The role icon is tagged with the item so its click handler can tell invitees from
			// nominees and the row click can restore the matching icon.
			holder.guardianSelectedIv.setTag(groups.get(groupPosition).getList().get(childPosition));

			// A pending item gets a visible RE-INVITE button and guardian icon; any other status
			// hides the button and shows the clover icon, though the type checks below overwrite
			// the icon.
			if(((MyNomineeModel) groups.get(groupPosition).getList()
												.get(childPosition)).getAcceptStatus()  == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue())
			{
				holder.btResend.setText("Re-Invite".toUpperCase());
				holder.guardianSelectedIv.setImageResource(AppResources.drawable.guardian_icon);
				holder.btResend.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.btResend.setText("ACCEPT");
				holder.btResend.setVisibility(View.GONE);
				holder.guardianSelectedIv.setImageResource(AppResources.drawable.clover_selected);
			}

			holder.contactNameTv.setText(((MyNomineeModel) groups.get(groupPosition).getList().get(childPosition)).getNomineeName()
																												   .toUpperCase());

			holder.contactPhoneNumberTv.setText(((MyNomineeModel) groups.get(groupPosition).getList()
																							  .get(childPosition)).getNomineeMobileNumber());


			//show pending tracker.
			if(((MyNomineeModel) groups.get(groupPosition).getList()
												.get(childPosition)).getAcceptStatus()  == CloveCMNomineeAcceptStatus.ACCEPT.getValue())
			{
				// The status area is hidden only for accepted items; pending, rejected and any
				// other status value all show it.
				holder.llStatusLayout.setVisibility(View.GONE);
			}
			else if(((MyNomineeModel) groups.get(groupPosition).getList()
												.get(childPosition)).getAcceptStatus()  == CloveCMNomineeAcceptStatus.NO_ACTION_YET.getValue())
			{
				holder.llStatusLayout.setVisibility(View.VISIBLE);
			}
			else if(((MyNomineeModel) groups.get(groupPosition).getList()
												.get(childPosition)).getAcceptStatus()  == CloveCMNomineeAcceptStatus.REJECT.getValue())
			{
			  holder.llStatusLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.llStatusLayout.setVisibility(View.VISIBLE);
			}


			//Status Change
			if (groups.get(groupPosition).getList().get(childPosition) instanceof MySecondLevelInviteesModel)
			{
				// Second-level invitees always get the clover icon and an Accept label, and status
				// 0 hides the button even when the pending check above showed it.
				holder.guardianSelectedIv.setImageResource(AppResources.drawable.clover_selected);
				holder.btResend.setText("Accept");
				if(((MySecondLevelInviteesModel)groups.get(groupPosition).getList().get(childPosition)).getStatus() == 0)
				{
					holder.btResend.setVisibility(View.GONE);
				}
			}
			else if (groups.get(groupPosition).getList().get(childPosition) instanceof MyInviteesModel)
			{
				// Invitees get the clover icon and plain nominees the guardian icon, whatever the
				// accept status set above.
				holder.guardianSelectedIv.setImageResource(AppResources.drawable.clover_selected);
			}
			else
			{
				holder.guardianSelectedIv.setImageResource(AppResources.drawable.guardian_icon);
			}
}

		//Click Action
		if (!(item instanceof MyResponsibilitiesModel))
		{
			// Deleting takes two taps: the first swaps in the delete icon and sets the holder
			// flag, the second shows a toast, logs the event, sends the DELETE request and
			// restores the icon at once, before any reply arrives.
			holder.guardianSelectedIv.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The invitee and nominee branches differ only in the icon restored and the
					// analytics event name.
					if(v.getTag() instanceof MyInviteesModel)
					{
						final MyInviteesModel myNomineeModel = (MyInviteesModel) v.getTag();

						mPrevDrawable = context.getResources()
											   .getDrawable(AppResources.drawable.clover_selected);
						if (!holder.isDelecteOptionShowing)
						{
							holder.guardianSelectedIv.setImageResource(AppResources.drawable.delete_icon);
							holder.isDelecteOptionShowing = true;
						}
						else
						{
							CloveBaseActivity.makeToastFromResource(context,AppResources.string.deleting,Toast.LENGTH_SHORT)
									.show();
							AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,"remove_clover","C22_Safety_Network_List","fragment");
							removeNominee(groupPosition, myNomineeModel);
							holder.guardianSelectedIv.setImageDrawable(mPrevDrawable);
							holder.isDelecteOptionShowing = false;
						}
					}
					else
					{
						// The tag set on this icon while binding is the row's item, so this cast
						// holds for any non-invitee row.
						final MyNomineeModel myNomineeModel = (MyNomineeModel) v.getTag();

						mPrevDrawable = context.getResources()
											   .getDrawable(AppResources.drawable.guardian_icon);
						if (!holder.isDelecteOptionShowing)
						{
							holder.guardianSelectedIv.setImageResource(AppResources.drawable.delete_icon);
							holder.isDelecteOptionShowing = true;
						}
						else
						{
							AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,"remove_guadian","C22_Safety_Network_List","fragment");
							CloveBaseActivity.makeToastFromResource(context,AppResources.string.deleting,Toast.LENGTH_SHORT)
									.show();
							removeNominee(groupPosition, myNomineeModel);
							holder.guardianSelectedIv.setImageDrawable(mPrevDrawable);
							holder.isDelecteOptionShowing = false;
						}
					}
				}
			});

		}
		else
		{
			// Responsibility rows clear the listener because a recycled view may still hold the
			// delete handler from a nominee row.
			holder.guardianSelectedIv.setOnClickListener(null);
		}
		// A row tap while the delete icon shows cancels delete mode and restores the icon matching
		// the tagged item; otherwise it opens the enlarged photo.
		holder.baseLayout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (holder.isDelecteOptionShowing)
				{
					holder.guardianSelectedIv.setImageResource(holder.guardianSelectedIv.getTag() instanceof MyInviteesModel ? AppResources.drawable.clover_selected : AppResources.drawable.guardian_icon);
					holder.isDelecteOptionShowing = false;
				} else {
					// A null photo tag reaches showEnlargedPhoto, which then does nothing.
					showEnlargedPhoto((MyNomineeModel) holder.contactPhotoIv.getTag());
				}
			}
		});
		holder.contactPhotoIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEnlargedPhoto((MyNomineeModel) holder.contactPhotoIv.getTag());
			}
		});

		// The divider is hidden under the last child of every group except the final group; with
		// three groups, the last children of groups 0 and 1 hide it while the last child of group
		// 2 shows it.
		if (isLastChild && groupPosition != (groups.size() - 1 ) )
		{
			holder.grayLine.setVisibility(View.GONE);
		}
		else
		{
			holder.grayLine.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return groups.get(groupPosition).getList().size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Group headers are plain views without a holder, so the title and arrow are looked up on
		// every call.
		Group group = (Group) getGroup(groupPosition);
		// inflate the group layout
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(AppResources.layout.guardian_selected_group, null);
		}
		TextView tv = (TextView) convertView.findViewById(AppResources.id.title);
		// The arrow slot is rewritten on each call because header views are recycled; expanded
		// groups show it at 0 degrees and collapsed ones at -90.
		arrow[groupPosition] = (ImageView) convertView.findViewById(AppResources.id.arrow);
		tv.setText(group.getTitle());
		// check group is expanded or not and set the arrow
		if (isExpanded)
		{
			arrow[groupPosition].setRotation(0f);
		}
		else
		{
			arrow[groupPosition].setRotation(-90f);
		}
		LinearLayout mainLayout = (LinearLayout) convertView
				.findViewById(AppResources.id.group_main_layout);

			// Both branches apply the same yellow rounded background and white title.
			if ( groupPosition == 0 ) {
				mainLayout.setBackgroundResource(AppResources.drawable.rounded_corner_yellow);
				tv.setTextColor(Color.parseColor("#FFFFFF"));
				tv.setText(group.getTitle());

			}
			else
			{
				mainLayout.setBackgroundResource(AppResources.drawable.rounded_corner_yellow);
				tv.setTextColor(Color.parseColor("#ffffff"));
				tv.setText(group.getTitle());
			}

		return convertView;
	}

	private void onResponsibilityClicked(int groupPosition, int childPosition)
	{
		// Forwards the accepted responsibility together with whether its isNominee value is 1.
		MyResponsibilitiesModel item = (MyResponsibilitiesModel) groups.get(groupPosition).getList().get(childPosition);
		mResponsibleForFragmentListener.onResponsibilityAccepted(
				(MyResponsibilitiesModel) groups.get(groupPosition).getList().get(childPosition),item.getIsNominee() == 1);
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Caches a row's view lookups and carries the per-row delete-mode flag between taps.
	 */
	public static class ViewHolder {
		public ImageView contactPhotoIv;
		public TextView contactNameTv;
		public TextView contactPhoneNumberTv;
		public ImageView guardianSelectedIv;
		public Button btResend;
		public TextView tvStatusText;
		Button btRemove;
		public LinearLayout llStatusLayout;
		View grayLine;
		public ImageView clovetToClover;

		public View baseLayout;
		/**
		 * True after the first role-icon tap, until the second tap or a row tap clears it.
		 */
		boolean isDelecteOptionShowing;
	}

	/**
	 * Invitees are removed through the removeInvitee endpoint with the number in an
	 * x-clovenet-mobileNumber header, nominees through removeNominee with an x-clove-mobileNumber
	 * header; both URLs end with the current user's id and the DELETE has no body.
	 */
	private void removeNominee(final int groupPosition, final MyNomineeModel nominee)
	{
		String url;
		HashMap<String, String> addNomineeRequestHeader;

		addNomineeRequestHeader = new HashMap<String, String>();

		if (nominee instanceof MyInviteesModel)
		{
			addNomineeRequestHeader.put("x-clovenet-mobileNumber",
										nominee.getNomineeMobileNumber());
			url = RequestManager.getInstance().getUrl("removeInvitee/") + AppPreferences.getUserModel(context).getId();

		}
		else
		{
			url =
					RequestManager.getInstance().getUrl("removeNominee/") + AppPreferences.getUserModel(context)
																						   .getId();

			addNomineeRequestHeader.put("x-clove-mobileNumber",
										nominee.getNomineeMobileNumber());

		}
		ApiJsonRequestWithHeaders removeNomineeRequest
				= new ApiJsonRequestWithHeaders(Request.Method.DELETE,
												url,
												(JSONObject) null,
												new Response.Listener<JSONObject>()
												{

													@Override
													public void onResponse(JSONObject response)
													{
														// On success both refresh services are started, then
														// the item is removed from the group captured at
														// click time and the list is redrawn.
														AppPreferences.startInviteesService(context);
														AppPreferences.startMyNomineesService(context);
														Logger.log(TAG, response.toString());
														// ArrayList.remove(Object) drops the first element
														// equal to the model, so the group must still be at
														// the same position when the reply arrives.
														groups.get(groupPosition).getList().remove(nominee);
														notifyDataSetChanged();
													}
												}, new Response.ErrorListener()
												{

													@Override
													public void onErrorResponse(VolleyError error)
													{
														// A failure is only logged: the row stays and its
														// icon has already been restored by the click
														// handler.
														Logger.log(TAG, "Volley Error for removing user : " + error);
													}
												}, addNomineeRequestHeader
				);
		// The adapter's TAG is set on the request before it is queued.
		removeNomineeRequest.setTag(TAG);
		RequestManager.getInstance()
					  .addToRequestQueue(removeNomineeRequest);
		}

	/**
	 * A null item shows nothing; otherwise builds an untitled dialog with the full-size photo, a
	 * close icon that dismisses it and a caption built from the item's role and status.
	 */
	public void showEnlargedPhoto(final Object item) {
		if (item != null ) {
			final Dialog photoDialog;
			photoDialog = new Dialog(context,AppResources.style.CustomDialogTheme);
			photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			final LayoutInflater inflater = LayoutInflater.from(context);
			final View dialogView = inflater.inflate(
					AppResources.layout.enlarge_contact_photo,
					null);
			final ImageView contactIconIv = (ImageView) dialogView
					.findViewById(AppResources.id.contact_icon_iv);
			final TextView tvInnerCircleCaption = (TextView) dialogView.findViewById(AppResources.id.contact_nm);
			final ImageView close = (ImageView) dialogView.findViewById(AppResources.id.close_icon);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					photoDialog.dismiss();
				}
			});

			contactIconIv.setScaleType(ImageView.ScaleType.FIT_XY);

			if (item instanceof MyResponsibilitiesModel) {
				MyResponsibilitiesModel responseModel = (MyResponsibilitiesModel) item;

					// getCreator and getNomineeUser are both dereferenced, so neither may be null
					// for a tagged responsibility.
					String profileName = responseModel.getCreator().getDpUrl();
					ImageLoader.loadImage(context, new SimpleTarget<Bitmap>()
								  {

									  @Override
									  public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition)
									  {
										  contactIconIv.setImageBitmap(resource);
									  }
								  },
								  profileName,
								  responseModel.getNomineeUser().getProfilePictureName()
								 );
				// The caption depends on isNominee and an accept status of 1: for example
				// isNominee 1 with status 1 gives the guardian-to text followed by the creator's
				// name, while isNominee 1 with any other status gives the name followed by the
				// guardian-pending text.
				tvInnerCircleCaption.setText(responseModel.isNominee == 1 ? responseModel.getAcceptStatus()== 1 ?context.getResources().getString(AppResources.string.you_are_guardian_to)+" "+responseModel.getCreator().getName().toUpperCase() :responseModel.getCreator().getName().toUpperCase()+" "+context.getResources().getString(AppResources.string.you_are_guardian_to_pending) :responseModel.getAcceptStatus()== 1 ?
						context.getResources().getString(AppResources.string.you_are_clover_to)+" "+responseModel.getCreator().getName().toUpperCase() :responseModel.getCreator().getName().toUpperCase()+" "+context.getResources().getString(AppResources.string.you_are_clover_to_pending));

			} else {
				MyNomineeModel nomineeModel = (MyNomineeModel) item;

					// Only reached for items tagged while binding, which happens only when
					// getNomineeUser is not null.
					String profileName = nomineeModel.getNomineeUser().getDpUrl();
					ImageLoader.loadImage(context, new SimpleTarget<Bitmap>()
								  {

									  @Override
									  public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition)
									  {
										  contactIconIv.setImageBitmap(resource);
									  }
								  },
								  profileName,
								  nomineeModel.getNomineeUser().getProfilePictureName()
					);
				// Always starts with the nominee name, followed by the guardian or clover text for
				// isNominee 1 or not, in its confirmed form when the accept status is 1 and its
				// pending form otherwise.
				tvInnerCircleCaption.setText(nomineeModel.isNominee == 1 ? nomineeModel.getAcceptStatus() == 1 ? nomineeModel.getNomineeName().toUpperCase() + " "+context.getResources().getString(AppResources.string.is_your_guardian) : nomineeModel.getNomineeName().toUpperCase() + " "+context.getResources().getString(AppResources.string.is_your_guardian_pending) : nomineeModel.getAcceptStatus() == 1 ? nomineeModel.getNomineeName().toUpperCase() + " "+context.getResources().getString(AppResources.string.is_your_clover) : nomineeModel.getNomineeName().toUpperCase() + " "+context.getResources().getString(AppResources.string.is_your_clover_pending) );
			}

			// The content view is set before show so the dialog opens with the layout in place.
			photoDialog.setContentView(dialogView);
			photoDialog.show();
		}
	}

}

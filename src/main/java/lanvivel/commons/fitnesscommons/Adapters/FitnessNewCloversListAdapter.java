/*
 * Lists each buddy's walking goal in a RecyclerView. Each row shows steps taken, steps left, a
 * capped percentage, and a nudge, cheer or congratulate prompt chosen by that percentage. Tapping
 * the prompt opens a dialog prefilled with a message of the matching kind, and sending it posts
 * the message to the goal's cheer endpoint through sendCheer and logs two analytics events. The
 * dialog's views and the chosen message type live in adapter fields, so sendCheer reads the
 * message from the most recently opened dialog. setGoalData swaps the whole data set and triggers
 * a full rebind.
 */
package lanvivel.commons.fitnesscommons.Adapters;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.fitnesscommons.model.FitnessAcceptedCloversGoalData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.R;
import unnamed.AppContext;
import unnamed.ApiJsonRequestWithHeaders;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.RequestManager;

public class FitnessNewCloversListAdapter extends RecyclerView.Adapter<FitnessNewCloversListAdapter.ViewHolder> {

    private final String TAG = FitnessNewCloversListAdapter.class.getSimpleName();

    Context mContext;
    FitnessAcceptedCloversGoalData mAcceptedCloversGoalModels;
    private int progressPercentage = 0;
    /**
     * These fields are reassigned each time a dialog opens: sendCheer reads the message text from
     * dialogText, and type holds the kind chosen for the latest dialog.
     */
    EditText dialogText;
    TextView buddyName;
    TextView sendButton;
    String type = null;


    private String mUserId;

    public FitnessNewCloversListAdapter(Context context, FitnessAcceptedCloversGoalData data) {
        mContext = context;
        // The user id is read once at construction and later sent as a request header; an empty
        // string is used when none is stored.
        this.mUserId = PreferenceHelper.get(AppContext.getContext(), PrefKey.USER_ID, "");
        mAcceptedCloversGoalModels = data;
    }

    @Override
    public FitnessNewCloversListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fitness_new_notification_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FitnessNewCloversListAdapter.ViewHolder holder, final int position) {

        holder.mBuddyTitleLayout.setVisibility(View.GONE);
        // The position is stored on the cheer button, and the click handler reads it back from
        // this tag.
        holder.mCheerButton.setTag(position);

        holder.mBuddyNameTextview.setText(mAcceptedCloversGoalModels.getData().getBuddiesGoals().get(position).getBuddy().getName());

        FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean stepGoal = null;
        // When a buddy has several WALK goals, the last one wins; later lines call methods on
        // stepGoal, so each entry needs at least one WALK goal.
        for (FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean goal:mAcceptedCloversGoalModels.getData().getBuddiesGoals().get(position).getGoals()){
            if(goal.getType().equalsIgnoreCase("WALK"))
                stepGoal = goal;
        }


        holder.mBuddyGoalTextview.setText(String.format(mContext.getResources().getString(R.string.buddy_goal_notification_text), stepGoal.getSteps()));
        // Steps left are shown only while positive; at or beyond the target, the target-met text
        // replaces the number, so a target of 8000 with 8300 steps shows that text instead of
        // -300.
        int leftSteps = stepGoal.getTarget() - stepGoal.getSteps();
        if(leftSteps >0)
            holder.leftSteps.setText(String.valueOf(stepGoal.getTarget() - stepGoal.getSteps()));
        else
            holder.leftSteps.setText(R.string.fitness_target_met);

        holder.mGoalProgress.setMax(stepGoal.getTarget());
        holder.mGoalProgress.setProgress(stepGoal.getSteps());

        String buddyName1 = mAcceptedCloversGoalModels.getData().getBuddiesGoals().get(position).getBuddy().getName().split(" ")[0];

        // The percentage is computed in float and truncated, so 3400 of 8000 gives 42.5 and then
        // 42, and it is capped at 100 on overshoot. With a target of 0, positive steps give
        // Infinity, which the cast turns into Integer.MAX_VALUE and the cap into 100; zero steps
        // give NaN, which casts to 0.
        progressPercentage = (int)(((float)stepGoal.getSteps() / (float)stepGoal.getTarget()) * 100);

        if(progressPercentage > 100)
            progressPercentage = 100;
        String text = String.valueOf(progressPercentage) +"%";
        holder.mTextProgress.setText(String.format(mContext.getString(R.string.fitness_clover_goal_progress), text));

        // Below 50 selects the nudge wording and icon, 100 selects congratulation, and 50 to 99
        // selects cheer. The first word of the resulting prompt text later decides the dialog
        // kind.
        if(progressPercentage < 50){
            holder.mBuddyMsgTextview.setText(String.format(mContext.getResources().getString(R.string.nudge_goal_msg), buddyName1));
            holder.mCheerText.setText(String.format(mContext.getResources().getString(R.string.nudge), buddyName1));
            holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.nudge));
        }
        else if(progressPercentage >= 100){
            holder.mBuddyMsgTextview.setText(String.format(mContext.getResources().getString(R.string.congrats_goal_msg), buddyName1));
            holder.mCheerText.setText(String.format(mContext.getResources().getString(R.string.congratulate), buddyName1));
            holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.notification_clap));
        }
        else{
            holder.mBuddyMsgTextview.setText(String.format(mContext.getResources().getString(R.string.cheer_goal_msg), buddyName1));
            holder.mCheerText.setText(String.format(mContext.getResources().getString(R.string.cheer), buddyName1));
            holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cheer));

        }

        String imageUrl = mAcceptedCloversGoalModels.getData().getBuddiesGoals().get(position).getBuddy().getPhoto();
        // A fresh token tags the image view on each bind. If the holder is rebound before the
        // image arrives, the older callback sees a different tag and returns, so a recycled row
        // does not show an earlier buddy's photo.
        final Object loadToken = new Object();
        holder.buddyProfileImageview.setTag(loadToken);
        ImageLoader.load(mContext, imageUrl, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                if (holder.buddyProfileImageview.getTag() != loadToken)
                    return;
                holder.buddyProfileImageview.setImageBitmap(AppUtils.toCircleBitmap(resource));
            }
        });

        holder.mCheerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads the position saved on the button during binding, which is also used for
                // the send button's tag.
                int position = (int) v.getTag();
                final FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.BuddyBean buddy = mAcceptedCloversGoalModels.getData().getBuddiesGoals().get(position).getBuddy();

                final Dialog dialog;
                TextView cancel, clear;
                ImageView iv;

                dialog = new Dialog(mContext);
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.fitness_buddy_cheer_dialog_bg);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fitness_buddy_send_dialog);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.setTitle("");
                final TextView characterCount = (TextView) dialog.findViewById(R.id.characterCount);
                cancel = (TextView) dialog.findViewById(R.id.cancel);

                dialog.setCancelable(true);
                // Back press can cancel the dialog, but touches outside it do not.
                dialog.setCanceledOnTouchOutside(false);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                buddyName = (TextView) dialog.findViewById(R.id.cheer_dialog_tv1);
                dialogText = (EditText) dialog.findViewById(R.id.cheer_dialog_tv2);

                clear = (TextView) dialog.findViewById(R.id.clear);
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogText.setText("");
                    }
                });
                iv = (ImageView) dialog.findViewById(R.id.cheer_dialog_iv);
                // The dialog kind is recovered from the first word of the prompt text set in
                // onBindViewHolder, compared case-insensitively with the nudge and cheer words.
                // Anything else is treated as a congratulation, so this relies on the prompt
                // format strings starting with the matching word.
                String notificationText = holder.mCheerText.getText().toString();
                String[] splitNotificationText = notificationText.split(" ");

                if (splitNotificationText[0].equalsIgnoreCase(mContext.getResources().getString(R.string.nudge_string))) {
                    dialogText.setText(String.format(mContext.getResources().getString(R.string.fitness_send_nudge_text), buddy.getName()));
                    type = mContext.getResources().getString(R.string.nudge_string);
                    iv.setImageResource(R.drawable.nudge);
                } else if (splitNotificationText[0].equalsIgnoreCase(mContext.getResources().getString(R.string.cheer_string))) {
                    dialogText.setText(String.format(mContext.getResources().getString(R.string.fitness_send_cheer_text), buddy.getName()));
                    type = mContext.getResources().getString(R.string.cheer_string);
                    iv.setImageResource(R.drawable.cheer);
                } else {
                    dialogText.setText(String.format(mContext.getResources().getString(R.string.fitness_send_congrats_text), buddy.getName()));
                    type = mContext.getResources().getString(R.string.congratulate_string);
                    iv.setImageResource(R.drawable.clap);
                }
                // The title combines the chosen kind with a fixed suffix.
                buddyName.setText(type + " Message");

                // The counter shows 180 minus the current text length, first for the prefilled
                // text and then after every edit through the watcher below.
                characterCount.setText(String.format(mContext.getString(R.string.characters_left), (180 - dialogText.getText().toString().length())));
                dialogText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        characterCount.setText(String.format(mContext.getString(R.string.characters_left), (180 - s.toString().length())));
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                sendButton = (TextView) dialog.findViewById(R.id.cheer_dialog_button);
                sendButton.setTag(position);
                sendButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Empty and whitespace-only text is rejected with a toast and the dialog
                        // stays open; the trimmed-length check alone covers both cases.
                        if (!dialogText.getText().toString().isEmpty() && dialogText.getText().toString().trim().length() != 0) {
                            int position = (int) v.getTag();
                            // The cheer is posted against the id of the displayed walking goal
                            // (the last goal of type WALK).
                            FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean goal = null;
                            for (FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.GoalsBean g : mAcceptedCloversGoalModels.getData().getBuddiesGoals().get(position).getGoals()) {
                                if (g.getType().equalsIgnoreCase("WALK"))
                                    goal = g;
                            }
                            FitnessAcceptedCloversGoalData.DataBean.BuddiesGoalsBean.BuddyBean buddy = mAcceptedCloversGoalModels.getData().getBuddiesGoals().get(position).getBuddy();
                            // type is the adapter field set for the latest dialog, and sendCheer
                            // uppercases it into the request body.
                            sendCheer(goal.getId(), buddy.getName(), type);
                            AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, type, "fitness buddies screen", "dialog");
                            dialog.dismiss();
                            // The second analytics event carries the message kind and the buddy's
                            // user id.
                            if (buddy != null) {
                                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel.create()
                                        .setScreenName2(Screen.fit_send_message_dailog.toString())
                                        .setUiElementName2(UiElement.send_button.toString())
                                        .setDescriptionKey2(Description.send_message.toString())
                                        .addParameter(CloveAnalyticsModel.KEY.kh_react_name.toString(), type)
                                        .addParameter(CloveAnalyticsModel.KEY.kh_buddy_user_id.toString(),buddy.getUserId()));
                            }
                        } else {
                            AppUtils.showToast(mContext, mContext.getResources().getString(R.string.enter_message));
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports no rows when no data has been set or the buddy list is empty, and otherwise one
        // row per buddy.
        if((mAcceptedCloversGoalModels == null) ||(mAcceptedCloversGoalModels.getData().getBuddiesGoals().size() == 0))
            return 0;
        else
            return mAcceptedCloversGoalModels.getData().getBuddiesGoals().size();
    }


    /**
     * Caches each row's child views once at inflation so binding does not search the layout again;
     * containerLayout keeps the row root.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View containerLayout;
        public RelativeLayout mBuddyTitleLayout;
        public ImageView buddyProfileImageview;
        public TextView mBuddyNameTextview;
        public TextView mBuddyGoalTextview;
        public TextView leftSteps;
        public TextView mBuddyMsgTextview;
        public ProgressBar mGoalProgress;
        public TextView mTextProgress;
        public LinearLayout mCheerButton;
        public TextView mCheerText;
        public ImageView mIcon;


        public ViewHolder(View v) {
            super(v);

            mBuddyTitleLayout = (RelativeLayout) v.findViewById(R.id.title_layout);
            buddyProfileImageview = (ImageView) v.findViewById(R.id.buddy_photo_iv);
            mBuddyNameTextview = (TextView) v.findViewById(R.id.buddy_name_tv);
            mBuddyGoalTextview = (TextView) v.findViewById(R.id.buddy_goal_tv);
            leftSteps = (TextView) v.findViewById(R.id.steps_left_tv);
            mBuddyMsgTextview = (TextView) v.findViewById(R.id.almost_msg_tv);
            mGoalProgress = (ProgressBar) v.findViewById(R.id.buddy_goal_progress);
            mTextProgress = (TextView) v.findViewById(R.id.text_progress);
            mCheerButton = (LinearLayout) v.findViewById(R.id.cheer_button);
            mCheerText = (TextView) v.findViewById(R.id.cheer_text);
            mIcon = (ImageView) v.findViewById(R.id.cheer_icon);

            containerLayout = v;
        }
    }

    /**
     * Replaces the data set and rebinds every visible row; passing null makes getItemCount report
     * zero.
     */
    public void setGoalData(FitnessAcceptedCloversGoalData newData){
        mAcceptedCloversGoalModels = newData;
        notifyDataSetChanged();
    }

    /**
     * Posts the cheer asynchronously. The request carries the user id header and a JSON body with
     * the uppercased kind and the dialog's current text. It goes to the fitness goal base URL
     * followed by the goal id and /cheer, so goal 42 posts to the base plus /42/cheer.
     */
    private void sendCheer(int id, String buddyName, final String type) {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-clove-user-id", mUserId);
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("type", type.toUpperCase());
            jsonRequest.put("message", dialogText.getText().toString());
            Logger.log(TAG, "Requesting data: " + jsonRequest);

            String BASE_URL = RequestManager.getInstance().getBaseUrl("fitness/goal");

            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.POST, BASE_URL + "/" + id + "/cheer",jsonRequest,new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject response) {

                    Logger.log(TAG, response.toString());
                    try {
                        // A response without a status key throws here, and the catch prints it
                        // without showing a toast; a status containing the ok string shows a
                        // confirmation naming the kind.
                        String status = response.getString("status");
                        if (status.contains(mContext.getResources().getString(R.string.ok))){
                            Logger.log(TAG, "Successful cheering clover");
                            String toastMsg = String.format(mContext.getResources().getString(R.string.fitness_cheer_message), type);
                            AppUtils.showToast(mContext, toastMsg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and server errors are only logged, with no message to the user.
                    Logger.log(TAG, "Volley Error for removing user : " + error);
                }
            },headers);

            // The request is tagged with the class name, so requests from this adapter share one
            // tag in the queue.
            request.setTag(TAG);
            RequestManager.getInstance().add(request);
        } catch (Exception e) {
            // Failures while building the body or the request are logged, and nothing is sent.
            Logger.log(TAG, "Exception : " + e.toString());
        }


    }
}

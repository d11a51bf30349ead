/*
 * Builds the home screen pager page from a list of HomeSlidingData cards. Each page is either an
 * HTML card rendered in a WebView or a native card. A native card's background, texts and button
 * depend on its title matching the safety, fitness or thinking-about-you string. Native cards read
 * preferences and the fitness database while binding. Their buttons open other screens or post a
 * thinking-about-you request through the shared request queue. The prof_pic, action_btn,
 * mProgressBar and connectionModel fields are overwritten on each bind and read later by
 * callbacks, so they refer to the last card bound.
 */
package com.lanvivel.android.clove.ui.dashboard;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.fitnesscommons.FitnessDatabase;
import lanvivel.commons.fitnesscommons.model.FitnessData;
import lanvivel.commons.model.entities.HomeSlidingData;
import lanvivel.commons.thinkingaboutyou.TAUConnectionModel;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvaria.android.titanwe.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.ApiJsonRequestWithHeaders;
import unnamed.Logger;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.LocationHelper;
import unnamed.Navigator;
import unnamed.RequestManager;
import lanvivel.commons.thinkingaboutyou.ChooseContactsForThinkingAboutYou;

public class HomePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<HomeSlidingData> cards;
    private LayoutInflater mInflater;
    private ProgressBar mProgressBar;
    /**
     * Maximum of the fitness progress bar; for example 7500 steps from the latest record fills
     * half of it.
     */
    private int mMax = 15000;

    /**
     * These views come from the last native card bound; image-load callbacks and button listeners
     * reach them through these fields rather than locals.
     */
    ImageView prof_pic;
    /**
     * Replaced by the stored connection when the thinking-about-you feature is on at bind time;
     * the send button and the success toast both read whichever instance is current.
     */
    TAUConnectionModel connectionModel;
    Button action_btn;
    ProgressBar mFitnessProgressBar;


    /**
     * The context must be an Activity, because the safety button casts it before navigating.
     */
    public HomePagerAdapter(Context context) {
        this.context = context;
        connectionModel = new TAUConnectionModel();
    }


    /**
     * Must be called with a non-empty list before the pager asks for a page, since instantiateItem
     * indexes into it.
     */
    public void setCards(ArrayList<HomeSlidingData> cards)
    {
        this.cards = cards;
    }

    @Override
    public int getCount() {
        // Only one page is reported, so only the card at index 0 is ever instantiated.
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated layout itself as the page key, so identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {


        // A card with a null type throws at the type check below.
        final HomeSlidingData card = this.cards.get(position);

        mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View layout = mInflater.inflate(R.layout.homescreen_card_layout, container, false);
        WebView mWebView=(WebView)layout.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mProgressBar = (ProgressBar)layout.findViewById(R.id.tau_progressbar);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Passing true also deletes cached files on disk, so each page build fetches any resources
        // again.
        mWebView.clearCache(true);
        // Link taps inside the HTML card are handed to an external app instead of being loaded
        // here.
        mWebView.setWebViewClient(new CloveHomeScreenWebViewClient());

        LinearLayout regularCards = (LinearLayout)layout.findViewById(R.id.regular_cards);

        // For "webview_slide" cards the description holds HTML markup; every other type gets the
        // native layout filled by bindCard.
        if(card.getType().equals("webview_slide")){
            mWebView.setVisibility(View.VISIBLE);
            // A null base URL makes the page load against about:blank, with the description
            // decoded as UTF-8 HTML.
            mWebView.loadDataWithBaseURL(null, card.getDesc(), "text/html", "UTF-8", null);
            regularCards.setVisibility(View.GONE);

        } else {
            mWebView.setVisibility(View.GONE);
            regularCards.setVisibility(View.VISIBLE);

            bindCard(layout, card, position);

        }

        // The page must be attached to the container here; destroyItem detaches it again.
        container.addView(layout);


        return layout;
    }

    /**
     * Fills the native card, then picks a branch by comparing the card title, ignoring case, with
     * the localized safety, fitness and thinking-about-you strings. A title that matches none
     * keeps the branding background and leaves the button without a listener.
     */
    private void bindCard(View layout, final HomeSlidingData card, final int position) {

        TextView title = (TextView) layout.findViewById(R.id.slide_title);
        TextView content = (TextView) layout.findViewById(R.id.content);
        TextView desc = (TextView) layout.findViewById(R.id.slide_desc);
        action_btn = (Button) layout.findViewById(R.id.safty_fitness_btn);
        TextView fitness_pager_tv = (TextView) layout.findViewById(R.id.fitness_pager_tv);
        ImageView sliderImage = (ImageView) layout.findViewById(R.id.sliding_layout);
        // This replaces the bar found in instantiateItem. The thinking-about-you branch restores
        // that bar, so setProgressVisible acts on it.
        mProgressBar = (ProgressBar) layout.findViewById(R.id.fitness_progress_bar);

        FrameLayout mProgressLayout = (FrameLayout) layout.findViewById(R.id.progress_layout);
        prof_pic = (ImageView) layout.findViewById(R.id.icon);

        // Default background; each matching branch replaces it.
        sliderImage.setBackgroundResource(R.drawable.branding);
        LinearLayout rightLayout = (LinearLayout) layout.findViewById(R.id.right_layout);

        // A null or empty title or description leaves the layout's own text in place; otherwise
        // the title is put into the HTML template and then parsed.
        if (card.getTitle() != null && !card.getTitle().equals("")) {
            String cardText = context.getString(R.string.dashboard_html_string);
            title.setText(Html.fromHtml(String.format(cardText, card.getTitle())));
        }
        if (card.getDesc() != null && !card.getDesc().equals("")) {
            desc.setText(card.getDesc());
        }

        // equalsIgnoreCase returns false for a null title, so such a card falls through every
        // branch.
        if (context.getString(R.string.safety).equalsIgnoreCase(card.getTitle())) {

            action_btn.setText(context.getString(R.string.configure_safty).toUpperCase());
            mProgressLayout.setVisibility(View.GONE);
            prof_pic.setVisibility(View.VISIBLE);
            rightLayout.setBackgroundResource(R.drawable.network_image);
            // LinearLayout.LayoutParams takes pixels, so the picture is 120 by 120 pixels whatever
            // the screen density.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(120, 120);
            prof_pic.setLayoutParams(param);

            // The profile picture loads asynchronously and is drawn as a circle into the prof_pic
            // field once it is ready.
            String imageid = ImageLoader.getImageIdFromURL(AppPreferences.getUserModel(context).getDpUrl());

            ImageLoader.loadBitmap(context, imageid, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap integer, GlideAnimation<? super Bitmap> glideAnimation) {
                    prof_pic.setImageBitmap(AppUtils.toCircleBitmap(integer));
                }
            });

            // With at least one nominee, the description shows the accepted count and the content
            // line shows the invitee count. For example, 3 nominees with 2 accepted and 5 invitees
            // format number_of_guardian with 2 and number_of_clovers with 5.
            if (AppPreferences.getNominees(context).size() > 0) {

                action_btn.setText(context.getString(R.string.add_remove_clovers).toUpperCase());
                content.setVisibility(View.VISIBLE);
                desc.setText(String.format(context.getString(R.string.number_of_guardian),AppPreferences.countAcceptedNominees(context)));
                content.setText(String.format(context.getString(R.string.number_of_clovers),AppPreferences.getInvitees(context).size()));

            } else {
                content.setVisibility(View.GONE);
                action_btn.setText(context.getString(R.string.configure_safty).toUpperCase());
            }
            sliderImage.setBackgroundResource(R.drawable.safety_card_background);

            action_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The cast throws ClassCastException if the adapter was built with a
                    // non-Activity context.
                    Navigator.navigate((Activity) context);


                }
            });

        } else if (context.getString(R.string.clovefit).equalsIgnoreCase(card.getTitle())) {

            prof_pic.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.VISIBLE);

            action_btn.setText(context.getString(R.string.add_remove_clovers).toUpperCase());
            // Only element 0 of the recent records is shown; a null or empty list leaves the bar
            // at 0 of mMax.
            ArrayList<FitnessData> fitnessDataList = FitnessDatabase.getInstance().getRecentFitnessData();
            FitnessData fitnessData = null;
            if (!AppUtils.isListEmpty(fitnessDataList)) {
                fitnessData = fitnessDataList.get(0);
            }
            if (fitnessData != null) {
                fitness_pager_tv.setText(String.format(context.getString(R.string.goal_steps_text), fitnessData.getSteps()));
                mProgressBar.setMax(mMax);
                Logger.d("clovefit", "steps " + fitnessData.getSteps());
                // ProgressBar clamps to its maximum, so 20000 steps still shows a full bar of
                // 15000.
                mProgressBar.setProgress(fitnessData.getSteps());

            } else {
                mProgressBar.setMax(mMax);
                mProgressBar.setProgress(0);
            }

            sliderImage.setBackgroundResource(R.drawable.clovefit_background);
            action_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FitnessDashboardActivity.class);
                    // Tells FitnessDashboardActivity that it was opened from this card.
                    intent.putExtra("is_from_dashboard", true);
                    context.startActivity(intent);
                }
            });

        } else if (context.getString(R.string.thinking_about_you).equalsIgnoreCase(card.getTitle())) {

            mProgressBar = (ProgressBar) layout.findViewById(R.id.tau_progressbar);
            action_btn.setText(R.string.special_clover);
            mProgressLayout.setVisibility(View.GONE);
            prof_pic.setVisibility(View.VISIBLE);
            desc.setTextColor(context.getResources().getColor(R.color.black_color));
            title.setTextColor(context.getResources().getColor(R.color.black_color));

            // Button text depends on state. If the feature is off, or the stored connection has a
            // null status, the text is special_clover. A pending status gives yet_to_accept. Any
            // other status gives send, and the contact's picture is loaded.
            if (AppPreferences.isThinkingAboutYou(context)) {
                action_btn.setText(context.getString(R.string.send));

                connectionModel = AppPreferences.getTauConnection(context);
                if (connectionModel.getStatus() != null) {

                    if (connectionModel.getStatus().equalsIgnoreCase(context.getResources().getString(R.string.pending))) {

                        action_btn.setText(R.string.yet_to_accept);
                    } else {
                        action_btn.setText(context.getString(R.string.send));

                    }

                    String tau_image_id = ImageLoader.getImageIdFromURL(connectionModel.getImageUrl());

                    ImageLoader.loadBitmap(context,tau_image_id,new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap integer, GlideAnimation<? super Bitmap> glideAnimation) {
                            prof_pic.setImageBitmap(AppUtils.toCircleBitmap(integer));
                        }
                    });

                } else {
                    action_btn.setText(context.getString(R.string.special_clover));
                }
            }else{

                action_btn.setText(context.getString(R.string.special_clover));
            }
            sliderImage.setBackgroundResource(R.drawable.tau_background);

            action_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pieces are joined without separators; for a title "X" at position 0 the
                    // label is "Home Card TapCard name XCard no 1".
                    String eventLabel = "Home Card Tap" + String.format("Card name %1$s", card.getTitle()) +
                            String.format("Card no %1$d", position + 1);
                    AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP,eventLabel,"C12_home","card");
                    // The feature flag is read again at click time, but the status comes from
                    // connectionModel as set at bind. A pending status only shows a toast. Any
                    // other status shows the progress bar and posts the request. With no status or
                    // with the feature off, the contact chooser opens.
                    if (AppPreferences.isThinkingAboutYou(context)) {

                        if (connectionModel.getStatus() != null) {

                            if (connectionModel.getStatus().equalsIgnoreCase(context.getResources().getString(R.string.pending))) {
                                CloveBaseActivity.makeToast(context,
                                        context.getString(R.string.tau_not_accepted_toast),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                setProgressVisible(true);
                                sendThinkingAboutYou();
                            }
                        } else {
                            context.startActivity(new Intent(context, ChooseContactsForThinkingAboutYou.class));
                        }
                    } else {
                        context.startActivity(new Intent(context, ChooseContactsForThinkingAboutYou.class));
                    }

                }
            });
        }
    }

    /**
     * Acts on whatever mProgressBar was last assigned; after a thinking-about-you bind that is the
     * tau bar.
     */
    private void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added and returned as the key.
        container.removeView((View) object);
    }

    /**
     * Send thinking about your to user selected from contacts
     */
    private void sendThinkingAboutYou() {
        HashMap<String, String> headers = new HashMap<>();
        // The header identifies the sender to the endpoint.
        headers.put("x-clove-user-id", AppPreferences.getUserModel(context).getUserId());

        try {
            JSONObject jsonObject = new JSONObject();

            // Location is sent only when the user has chosen to share it and location services are
            // on; otherwise the key is still sent, with an empty string.
            if (AppPreferences.isLocationShared(context)) {
                if (LocationHelper.isLocationEnabled(context)) {
                    jsonObject.put("location", AppPreferences.getLocation(context));

                } else {
                    jsonObject.put("location", "");
                }
            } else {
                jsonObject.put("location", "");
            }
            // The endpoint URL is looked up by its key in the request manager.
            String url =  RequestManager.getInstance().getUrl("thinkingAboutYou");
            ApiJsonRequestWithHeaders request = new ApiJsonRequestWithHeaders(Request.Method.POST,
                    url,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject response) {
                            // Success hides the bar shown by the click handler and names the
                            // recipient from the current connectionModel.
                            setProgressVisible(false);
                            CloveBaseActivity.makeToast(HomePagerAdapter.this.context,
                                    HomePagerAdapter.this.context.getString(R.string.msg_sent_to) + connectionModel.getName(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley error also hides the bar and shows a generic message.
                    setProgressVisible(false);
                    CloveBaseActivity.makeToastFromResource(context, R.string.unexpected_error, Toast.LENGTH_LONG).show();
                }
            }, headers);
            // The class-name tag lets the queue pick out this adapter's requests, for example to
            // cancel them.
            request.setTag(HomePagerAdapter.class.getName());

            RequestManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            // A JSONException from put ends up here, and the request is then not queued.
            e.printStackTrace();
        }
    }



    /**
     * Sends every link the HTML card tries to open to an external viewer.
     */
    class CloveHomeScreenWebViewClient extends WebViewClient {
        private CloveHomeScreenWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Only apps that declare CATEGORY_BROWSABLE for the URL can receive it.
            i.setData(Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector stops the intent from targeting one app
            // directly, so normal resolution by action, data and category applies.
            i.setComponent(null);
            i.setSelector(null);
            // NEW_TASK lets the start succeed even when the context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;  // Indicates WebView to NOT load the url;
        }
    }
}

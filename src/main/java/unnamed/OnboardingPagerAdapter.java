/*
 * Builds one tutorial page for each entry of the title array, filling the title, text and image by
 * page position. Each page's button either asks the activity, through the callback, to show the
 * next page, or, on the last page, stores the onboarding-done flag and finishes the activity. The
 * context must be that activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvaria.android.titanwe.R;

/**
 * The pages of the app's tutorial (arrays onboarding_titles and onboarding_texts). Next moves the
 * pager on through the OnboardingCallback; Continue on the last page marks the tutorial done and
 * closes it, going on to the home screen when hasPermission (the caller's "finish_support") is set.
 */
public class OnboardingPagerAdapter extends PagerAdapter {

    private final Context context;
    private final OnboardingCallback callback;
    private final boolean hasPermission;
    private final String[] titles;
    private final String[] texts;
    /**
     * Indexed by page position like titles and texts, so it needs at least as many entries as the
     * title array has.
     */
    private final int[] images = {R.drawable.clove_logo_icon, R.drawable.guardian_icon,
            R.drawable.clover_network_icon2, R.drawable.full_watch_icon};

    public OnboardingPagerAdapter(Context context, OnboardingCallback callback, boolean hasPermission) {
        this.context = context;
        this.callback = callback;
        this.hasPermission = hasPermission;
        titles = context.getResources().getStringArray(R.array.onboarding_titles);
        texts = context.getResources().getStringArray(R.array.onboarding_texts);
    }

    @Override
    public int getCount() {
        // The title array alone sets the page count, so texts must be at least as long as titles.
        return titles.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching, so the explicit addView below adds it only once. The same
        // view is returned as the page key, and isViewFromObject compares that key by identity.
        View page = LayoutInflater.from(context).inflate(R.layout.onboarding_page, container, false);
        ((TextView) page.findViewById(R.id.onboarding_title_tv)).setText(titles[position]);
        ((TextView) page.findViewById(R.id.onboarding_text_tv)).setText(texts[position]);
        ((ImageView) page.findViewById(R.id.onboarding_image_iv)).setImageResource(images[position]);

        // Computed once per page and captured by the listener; for example, with four titles only
        // position 3 gets Continue.
        final boolean lastPage = position == getCount() - 1;
        Button button = (Button) page.findViewById(R.id.onboarding_next_btn);
        button.setText(lastPage ? R.string.continue_btn_text : R.string.next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastPage) {
                    finishOnboarding();
                } else {
                    // Moving the pager is left to the activity; the adapter never changes pages
                    // itself.
                    callback.setCurrentPage(position + 1);
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void finishOnboarding() {
        PreferenceHelper.put(context, PrefKey.IS_APP_ONBOARDING_DONE, true);
        if (hasPermission) {
            Navigator.openHome(context);
        }
        ((Activity) context).finish();
    }
}

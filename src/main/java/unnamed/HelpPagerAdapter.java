/*
 * Supplies the pages of a help walkthrough. Each page shows a title, description, title icon and
 * picture taken from four parallel arrays built in the constructor, plus a row of up to ten
 * position dots. getCount derives the page total from the array lengths and stores it in count,
 * and instantiateItem calls it repeatedly while filling a page. The last page reveals a button
 * that ends the walkthrough through the hosting HelpWalkThroughActivity. Each page view is both
 * added to the ViewPager and returned as its key, which isViewFromObject and destroyItem depend
 * on.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvivel.android.clove.ui.setupwizard.HelpWalkThroughActivity;
import com.renvaria.android.titanwe.R;

public class HelpPagerAdapter extends PagerAdapter {
    Context context;
    /**
     * Assigned on every instantiateItem call rather than once in the constructor.
     */
    LayoutInflater inflater;
    /**
     * Index i of titles, descriptions, titleIcons and descriptionImages all describe page i, so
     * the four arrays must keep the same length and order.
     */
    String titles[];
    String descriptions[];
    int titleIcons[];
    int descriptionImages[];
    /**
     * Recomputed by every getCount call, and no other method writes it.
     */
    int count;

    /**
     * Matches the ten dot views looked up in instantiateItem and the ten entries in each indicator
     * array below.
     */
    final int maxPages = 10;
    /**
     * Array k (one to ten) holds selected_page only at index k-1. instantiateItem indexes it by
     * page position, so dot k shows as selected exactly on the page at position k-1.
     */
    final int pageOneIndicators[] = {R.drawable.selected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page};

    final int pageTwoIndicators[] = {R.drawable.nonselected_page, R.drawable.selected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page};

    final int pageThreeIndicators[] = {R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.selected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page};

    final int pageFourIndicators[] = {R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.selected_page,
            R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page};

    final int pageFiveIndicators[] = {R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.selected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page};

    final int pageSixIndicators[] = {R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page, R.drawable.selected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page};

    final int pageSevenIndicators[] = {R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.selected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page};

    final int pageEightIndicators[] = {R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.selected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page};

    final int pageNineIndicators[] = {R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.selected_page,
            R.drawable.nonselected_page};

    final int pageTenIndicators[] = {R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page, R.drawable.nonselected_page,
            R.drawable.selected_page};

    /**
     * All text is read from the context's resources here, so the strings follow the locale active
     * when the adapter is created.
     */
    public HelpPagerAdapter(Context context) {
        this.context = context;

        // Five pages are defined, so each of the four arrays holds five entries.
        titles = new String[]{context.getResources().getString(R.string.title_sos), context.getResources().getString(R.string.title_received_calls), context.getResources().getString(R.string.title_anti_theft), context.getResources().getString(R.string.title_phone_location), context.getResources().getString(R.string.title_auto_silent)};
        descriptions = new String[]{context.getResources().getString(R.string.description_sos), context.getResources().getString(R.string.description_received_calls), context.getResources().getString(R.string.description_anti_theft), context.getResources().getString(R.string.description_phone_location), context.getResources().getString(R.string.description_auto_silent)};
        titleIcons = new int[]{R.drawable.title_icon_sos, R.drawable.title_icon_receive_calls, R.drawable.title_icon_anti_theft, R.drawable.title_icon_phone_locator, R.drawable.title_icon_auto_silent};
        descriptionImages = new int[]{R.drawable.description_image_sos, R.drawable.description_image_receive_calls, R.drawable.description_image_anti_theft, R.drawable.description_image_phone_locator, R.drawable.description_image_auto_silent};
    }

    @Override
    public int getCount() {
        // With all arrays five long, titles > descriptions and descriptions > titleIcons are both
        // false, so the last branch sets count to descriptions.length, which is 5.
        // descriptionImages is not consulted.
        if (titles.length > descriptions.length)
            if (titles.length > titleIcons.length)
                count = titleIcons.length;
            else
                count = titles.length;
        else if (descriptions.length > titleIcons.length)
            count = titleIcons.length;
        else
            count = descriptions.length;

        // Each indicator array has exactly maxPages entries, so this check does not fire. If it
        // did, the exception is thrown and caught at once, only a stack trace is printed, and
        // count is still returned.
        if (pageOneIndicators.length > maxPages || pageTwoIndicators.length > maxPages || pageThreeIndicators.length > maxPages || pageFourIndicators.length > maxPages ||
                pageFiveIndicators.length > maxPages || pageSixIndicators.length > maxPages || pageSevenIndicators.length > maxPages || pageEightIndicators.length > maxPages ||
                pageNineIndicators.length > maxPages || pageTenIndicators.length > maxPages) {
            try {
                throw new Exception("this module is only support for " + maxPages + " views, if you want extra please add in layout file");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself, so an identity comparison is
        // enough to match a view to its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the ViewPager explicitly inside the
        // try block below. Each position gets a fresh inflation of the same layout.
        View itemView = inflater.inflate(R.layout.helper_walkthrough_view_pager, container, false);

        TextView helperwalkthrough_title_tv = (TextView) itemView.findViewById(R.id.helperwalkthrough_title_tv);
        TextView helperwalkthrough_description_tv = (TextView) itemView.findViewById(R.id.helperwalkthrough_description_tv);
        Button helperwalkthrough_bt = (Button) itemView.findViewById(R.id.helperwalkthrough_bt);
        ImageView helperwalkthrough_titleicon_iv = (ImageView) itemView.findViewById(R.id.helperwalkthrough_titleicon_iv);
        ImageView helperwalkthrough_description_image_iv = (ImageView) itemView.findViewById(R.id.helperwalkthrough_description_image_iv);
        TextView helper_walkthrough_tv = (TextView) itemView.findViewById(R.id.helper_walkthrough_tv);
        ImageView page_indicator_pageone_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pageone_iv);
        ImageView page_indicator_pagetwo_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pagetwo_iv);
        ImageView page_indicator_pagethree_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pagethree_iv);
        ImageView page_indicator_pagefour_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pagefour_iv);
        ImageView page_indicator_pagefive_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pagefive_iv);
        ImageView page_indicator_pagesix_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pagesix_iv);
        ImageView page_indicator_pageseven_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pageseven_iv);
        ImageView page_indicator_pageeight_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pageeight_iv);
        ImageView page_indicator_pagenine_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pagenine_iv);
        ImageView page_indicator_pageten_iv = (ImageView) itemView.findViewById(R.id.page_indicator_pageten_iv);

        // Runs from 0 to getCount() inclusive. 0 falls to default, and 1 to count turn on dot
        // views one to count. For position 2 with five pages, dots one to five become visible and
        // only dot three, from pageThreeIndicators[2], gets selected_page. Dots past count are
        // left as the layout defines them.
        for (int pageCount = 0; pageCount <= getCount(); pageCount++) {
            switch (pageCount) {
                case 1:
                    page_indicator_pageone_iv.setImageResource(pageOneIndicators[position]);
                    page_indicator_pageone_iv.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    page_indicator_pagetwo_iv.setImageResource(pageTwoIndicators[position]);
                    page_indicator_pagetwo_iv.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    page_indicator_pagethree_iv.setImageResource(pageThreeIndicators[position]);
                    page_indicator_pagethree_iv.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    page_indicator_pagefour_iv.setImageResource(pageFourIndicators[position]);
                    page_indicator_pagefour_iv.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    page_indicator_pagefive_iv.setImageResource(pageFiveIndicators[position]);
                    page_indicator_pagefive_iv.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    page_indicator_pagesix_iv.setImageResource(pageSixIndicators[position]);
                    page_indicator_pagesix_iv.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    page_indicator_pageseven_iv.setImageResource(pageSevenIndicators[position]);
                    page_indicator_pageseven_iv.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    page_indicator_pageeight_iv.setImageResource(pageEightIndicators[position]);
                    page_indicator_pageeight_iv.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    page_indicator_pagenine_iv.setImageResource(pageNineIndicators[position]);
                    page_indicator_pagenine_iv.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    page_indicator_pageten_iv.setImageResource(pageTenIndicators[position]);
                    page_indicator_pageten_iv.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        // Like the check in getCount, this only prints a stack trace. With five entries in each
        // array and a count of 5, it does not fire.
        if (titles.length > getCount() || descriptions.length > getCount() || titleIcons.length > getCount() || descriptionImages.length > getCount()) {
            try {
                throw new Exception("Mismatch the number of views");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If any lookup or setter here throws, the empty catch swallows it and the page is
        // returned without being added to the container.
        try {
            helperwalkthrough_title_tv.setText(titles[position]);
            helperwalkthrough_description_tv.setText(descriptions[position]);
            helperwalkthrough_titleicon_iv.setImageResource(titleIcons[position]);
            helperwalkthrough_description_image_iv.setImageResource(descriptionImages[position]);
            // Only the final page, at position count - 1 (4 with five pages), shows the finish
            // button and its text.
            if (position == getCount() - 1) {
                helperwalkthrough_bt.setVisibility(View.VISIBLE);
                helper_walkthrough_tv.setVisibility(View.VISIBLE);
            }
            ((ViewPager) container).addView(itemView);
        } catch (Exception e) {

        }

        // The click casts the adapter's context, so the adapter must be built with a
        // HelpWalkThroughActivity or the tap throws ClassCastException.
        helperwalkthrough_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HelpWalkThroughActivity) context).finishWalkThrough();
            }
        });


        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }
}

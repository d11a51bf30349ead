/*
 * Shows a swipeable help walkthrough by attaching a HelpPagerAdapter, built with this activity, to
 * the pager in onCreate. Back presses are ignored, so in the shown code the screen closes only
 * through finishWalkThrough.
 */
package com.lanvivel.android.clove.ui.setupwizard;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import lanvivel.commons.CloveBaseActivity;

import com.renvaria.android.titanwe.R;

import unnamed.HelpPagerAdapter;

public class HelpWalkThroughActivity extends CloveBaseActivity {
    ViewPager pager;
    PagerAdapter pagerAdapter;

    @Override
    public String getScreenName() {
        return HelpWalkThroughActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_walk_through);
        pager = (ViewPager) findViewById(R.id.helpwalkthrough_pager);
        pagerAdapter = new HelpPagerAdapter(HelpWalkThroughActivity.this);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Public so that code holding this activity can close the walkthrough.
     */
    public void finishWalkThrough() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on the walkthrough
    }
}

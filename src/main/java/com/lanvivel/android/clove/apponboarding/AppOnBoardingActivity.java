/*
 * Shows the onboarding pages in a ViewPager, and first makes sure the nominee retrieval, network
 * and Bluetooth handler services are started. The pager adapter gets this activity both as its
 * context and as the callback, so its pages can move the pager through setCurrentPage. An optional
 * boolean extra from the launching intent is passed on to the adapter.
 */
package com.lanvivel.android.clove.apponboarding;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.service.CloveNetService;
import lanvivel.commons.userdata.MyNomineessRetrieveService;

import com.lanvivel.android.clove.ble.BluetoothHandlerService;
import com.renvaria.android.titanwe.R;

import unnamed.OnboardingCallback;
import unnamed.OnboardingPagerAdapter;

public class AppOnBoardingActivity extends CloveBaseActivity implements OnboardingCallback
{

    private static final String TAG = AppOnBoardingActivity.class.getSimpleName();
    private ViewPager viewPager;

    @Override
    public String getScreenName()
    {
        return Screen.tutorial.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_on_boarding);
        startServices();
        // Stays false when the launching intent lacks the finish_support extra.
        boolean hasPermission = false;
        if (getIntent().hasExtra("finish_support"))
        {
            hasPermission = getIntent().getBooleanExtra("finish_support", false);
        }
        viewPager = findViewById(R.id.onboard_viewpager);
        // Keeps one page on each side of the current one in memory.
        viewPager.setOffscreenPageLimit(1);
        PagerAdapter adapter = new OnboardingPagerAdapter(this, this, hasPermission);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    private void startServices()
    {
        // The nominee retrieval service is started on every creation with no running check, unlike
        // the two services below.
        startService(new Intent(this, MyNomineessRetrieveService.class));
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean cns = false;
        boolean bt = false;
        // A single pass over the running services sets one flag for each of the two classes,
        // matched by exact class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (CloveNetService.class.getName().equals(service.service.getClassName()))
            {
                cns = true;
            } else if (BluetoothHandlerService.class.getName().equals(service.service.getClassName()))
            {
                bt = true;
            }
        }
        if (!cns)
        {
            startService(new Intent(this, CloveNetService.class));
        }
        if (!bt)
        {
            startService(new Intent(this, BluetoothHandlerService.class));
        }
    }

    @Override
    public void setCurrentPage(int pageNo)
    {
        // Passing true animates the move to the new page.
        viewPager.setCurrentItem(pageNo, true);
    }
}

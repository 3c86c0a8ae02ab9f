/*
 * Shows one ActionBar tab per entry of TAB_TITLES above a ViewPager that has one page per entry.
 * Only tab selection drives the pager: picking a tab moves the pager to the same position. Every
 * page is a SettingsTabFragment created through the support FragmentManager.
 */
package com.intel.privacyapplication.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.intel.awareness.AwareHub.R;

/**
 * The privacy dashboard, started with no extras from LoginPrivacy and GetUserDetailsTask (with
 * FLAG_ACTIVITY_NEW_TASK) and from the situations list menu. A support FragmentActivity, since its
 * pages (SettingsTabFragment) are support fragments: one action bar tab per page of the pager.
 */
public class PrivacyActivity extends FragmentActivity implements ActionBar.TabListener {
    /**
     * The length of this array fixes both the number of tabs and the pager's page count, so the
     * two stay in step, and adding a title adds a page too.
     */
    private static final String[] TAB_TITLES = {"Services"};
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_privacy_tabs_viewpager_layout);

        mViewPager = (ViewPager) findViewById(R.id.ps_tabviewpager);
        // The pager gets its adapter before any tab exists, because onTabSelected moves mViewPager
        // as soon as a tab is selected.
        mViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (String title : TAB_TITLES) {
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        // A tab's position and its page index are the same number, since both come from the order
        // of TAB_TITLES.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }

    /**
     * FragmentPagerAdapter keeps the pages it has created in the FragmentManager and calls getItem
     * only for a position that has no page yet.
     */
    private static class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position gets a new SettingsTabFragment, whatever its title.
            return new SettingsTabFragment();
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }
    }
}

/*
 * Gives the schedule screen's pager a fixed two pages. It creates a new fragment whenever the
 * pager asks for a page, and titles each page from string resources through the context kept since
 * construction.
 */
package com.fennorex.droid.smstool.adapter.schedule;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.fragment.schedule.HistoryFragment;
import com.fennorex.droid.smstool.fragment.schedule.ScheduleListFragment;

/**
 * The two tabs of the schedule screen: pending schedules first, then the history.
 */
public class ScheduleTabsAdapter extends FragmentPagerAdapter {

    private Context context;

    public ScheduleTabsAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the history, so this order must agree with getPageTitle
        // and with the count of 2.
        return position == 0 ? new ScheduleListFragment() : new HistoryFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tab_scheduled : R.string.tab_history);
    }
}

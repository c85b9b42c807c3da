package com.fennorex.droid.smstool.fragment.schedule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.adapter.schedule.ScheduleTabsAdapter;

/**
 * This fragment shows the tabs from which we can manage the schedule of text messages.
 */
public class ScheduleViewPagerFragment extends Fragment {
    private OnFragmentInteractionListener listener;
    private Context context;
    private ViewPager viewPager;
    private ScheduleTabsAdapter tabsAdapter;
    private View rootView;

    /**
     * The tab bar lives in the host activity, not in this fragment's view. It is re-bound to the
     * pager each time, and the host must contain R.id.tabs.
     */
    private void setTabsVisibility(int visible) {
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(visible);
    }

    /**
     * Attaching listener
     *
     * @param activity Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach with a descriptive
            // message instead of failing later.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            context = getActivity();
        }
    }

    /**
     * On create view
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.schedule_viewpager, container, false);
        // Create the adapter that will return a fragment for each tab
        tabsAdapter = new ScheduleTabsAdapter(getChildFragmentManager(), context);
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        viewPager.setAdapter(tabsAdapter);
        setTabsVisibility(View.VISIBLE);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the host's shared tab bar so other screens do not show these tabs, and unbinds it
        // from the destroyed pager.
        viewPager = null;
        setTabsVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    public interface OnFragmentInteractionListener {
    }


}
